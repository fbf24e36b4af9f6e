package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * An icon on a coloured background that ripples when pressed. Its content description, if any, is
 * its word, shown below the icon in android:textColor.
 */
public class ImageButton extends AppCompatImageView {

    private int mButtonColor;
    private int mRippleColor;
    private final Paint mLabelPaint;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER);
        mLabelPaint = labelPaint(this, attrs);
        if (getContentDescription() != null) {
            setPadding(0, 0, 0, (int) mLabelPaint.getFontSpacing() + 2);
        }
    }

    /**
     * The paint of a view's word: 10sp, centred, in the android:textColor of its attributes.
     */
    static Paint labelPaint(View view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(a.getColor(0, Color.BLACK));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, view.getResources().getDisplayMetrics()));
        return paint;
    }

    /**
     * Draws the view's content description at its bottom.
     */
    static void drawLabel(View view, Canvas canvas, Paint paint) {
        if (view.getContentDescription() != null) {
            canvas.drawText(view.getContentDescription().toString(), view.getWidth() / 2f,
                    view.getHeight() - paint.descent() - 2, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLabel(this, canvas, mLabelPaint);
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

    /**
     * The size of the icon; a word below it adds its room.
     */
    public void setLayoutDimensions(int width, int height) {
        if (getContentDescription() != null) {
            width = Math.max(width, (int) mLabelPaint.measureText(getContentDescription().toString()) + 4);
            height += getPaddingBottom();
        }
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
                : new RippleDrawable(ColorStateList.valueOf(mRippleColor), content, createShape(Color.BLACK)));
    }
}
