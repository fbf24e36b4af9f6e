/*
 * Draws a horizontal slider and holds its value from 0 to a maximum. Subclasses feed user input
 * into setValue, which clamps the value, redraws the view and tells the single listener whether
 * the user made the change.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal slider from 0 to its maximum: a track with a thumb at the progress.
 */
public class BaseSlider extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(BaseSlider slider, float value, boolean fromUser);

        void onStartTracking(BaseSlider slider);

        void onStopTracking(BaseSlider slider);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected OnProgressChangeListener mListener;
    protected int mMax = 100;
    protected float mProgress;

    public BaseSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        setValue(progress, false);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    /**
     * Sets the progress, kept within 0..max, and tells the listener of a change.
     */
    protected void setValue(float value, boolean fromUser) {
        // Clamping comes before the comparison. With max 100, a value of 150 becomes 100, and if
        // the progress is already 100 the listener is not called.
        value = Math.max(0, Math.min(mMax, value));
        if (value != mProgress) {
            mProgress = value;
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        // The thumb's x is the progress share of the width: progress 25 of 100 on a 200-pixel view
        // gives 50. A max of 0 puts the thumb at 0 rather than dividing by zero.
        float x = mMax == 0 ? 0 : getWidth() * mProgress / mMax;
        canvas.drawLine(0, y, getWidth(), y, mPaint);
        canvas.drawCircle(x, y, y / 2, mPaint);
    }
}
