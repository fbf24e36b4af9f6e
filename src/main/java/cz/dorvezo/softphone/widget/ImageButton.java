package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * An icon on a coloured background that ripples when pressed.
 */
public class ImageButton extends AppCompatImageView {

    private int mButtonColor;
    private int mRippleColor;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER);
        setClickable(true);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setButtonBackground(int color) {
        mButtonColor = color;
        updateBackground();
    }

    /**
     * The pressed colour. mode is the animator repeat mode the caller wants (ValueAnimator.RESTART);
     * the platform ripple restarts on every press, so it needs no setting.
     */
    public void setBackgroundRippleColor(int color, int mode) {
        mRippleColor = color;
        updateBackground();
    }

    public void setLayoutDimensions(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    protected GradientDrawable createShape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        return shape;
    }

    private void updateBackground() {
        GradientDrawable content = createShape(mButtonColor);
        setBackground(mRippleColor == 0 ? content
                : new RippleDrawable(ColorStateList.valueOf(mRippleColor), content, createShape(0xFF000000)));
    }
}
