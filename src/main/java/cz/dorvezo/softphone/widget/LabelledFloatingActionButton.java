package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * The design library's floating action button whose content description is its word, shown below
 * the icon in android:textColor, as on ImageButton.
 */
public class LabelledFloatingActionButton extends FloatingActionButton {

    private final Paint mLabelPaint;

    public LabelledFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabelPaint = ImageButton.labelPaint(this, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageButton.drawLabel(this, canvas, mLabelPaint);
    }
}
