/*
 * A flow layout. onMeasure and onLayout run the same wrapping pass over the visible children, one
 * to size the view and one to place them, so the two loops must stay in step. A child starts a new
 * row when it would cross the right padding, unless it is first in its row. Each row is as tall as
 * its tallest child.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (the input first, then the recipient bubbles) out in rows, left to right,
 * starting a new row when one is full.
 */
public class AddressLayout extends ViewGroup {

    public AddressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 300 with padding 10 on both sides gives maxRight 290. Children 120, 120
        // and 80 wide sit at x 10 and 130, and the third, which would end at 330, wraps to x 10 of
        // the next row.
        int maxRight = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Gone children take no room; onLayout skips them the same way.
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole parent spec, so it may be as wide as the
            // parent minus padding.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x check keeps an over-wide child from leaving an empty row above it: it gets a
            // row of its own and overflows.
            if (x + child.getMeasuredWidth() > maxRight && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            // widest is the farthest right edge of any row, so a single short row gives a narrow
            // view when the spec allows it.
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(widest + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wrap point is the given width minus right padding, the same rule as onMeasure, and
        // children keep the sizes measured there.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (x + child.getMeasuredWidth() > maxRight && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
