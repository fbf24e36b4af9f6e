/*
 * Makes ImageButton round: createShape serves both the coloured background and the ripple's mask,
 * so both become ovals and the press fills the same circle.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/**
 * A round ImageButton.
 */
public class FloatActionButton extends ImageButton {

    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GradientDrawable createShape(int color) {
        GradientDrawable shape = super.createShape(color);
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }
}
