/*
 * Turns touches into the float value of a BaseSlider. A press starts tracking, the press and each
 * move set the value from the finger's x position, and a release or cancel stops tracking.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A slider whose value follows the finger continuously, as a float.
 */
public class ContinuousSlider extends BaseSlider {

    public ContinuousSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero width would make the division below meaningless, so those touches are refused,
        // like touches on a disabled slider.
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTracking(this);
                }
                // fall through: the touch point sets the value at once
            case MotionEvent.ACTION_MOVE:
                // The value is the finger's share of the width times max. A finger past the edge
                // is clamped by setValue: x 300 on a 200-pixel view with max 100 gives 150, which
                // is kept as 100.
                setValue(mMax * event.getX() / getWidth(), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTracking(this);
                }
                return true;
        }
        return false;
    }
}
