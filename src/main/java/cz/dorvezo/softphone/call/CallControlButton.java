package cz.dorvezo.softphone.call;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * A button of the call controls, a word on a solid colour, whose background pulses while its
 * function is on (held, recording).
 */
public class CallControlButton extends Button {

    private ValueAnimator mAnimator;

    public CallControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playBackgroundAnimation() {
        playBackgroundAnimation(AndroidUtil.getColor(R.color.call_control_item_bg));
    }

    /**
     * Pulses the background between the off colour and the color until stopped.
     */
    public void playBackgroundAnimation(int color) {
        stopBackgroundAnimation();
        mAnimator = ObjectAnimator.ofArgb(this, "backgroundColor", AndroidUtil.getColor(R.color.call_control_off), color);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.start();
        setActivated(true);
    }

    public void stopBackgroundAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        setBackgroundColor(AndroidUtil.getColor(R.color.call_control_off));
        setActivated(false);
    }
}
