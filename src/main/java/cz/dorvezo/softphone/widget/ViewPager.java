/*
 * A ViewPager whose swiping can be switched off both by the app-wide swipeBetweenTabs setting and
 * per instance through setSwipingEnabled.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cz.dorvezo.content.GuiContext;

public class ViewPager extends android.support.v4.view.ViewPager {
    private boolean isSwipingEnabled = true;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(final boolean isSwipingEnabled) {
        this.isSwipingEnabled = isSwipingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When either flag is off, the short-circuit skips super entirely, so the pager neither
        // consumes nor intercepts the touch and child views still receive it.
        return GuiContext.instance().swipeBetweenTabs.get() && isSwipingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return GuiContext.instance().swipeBetweenTabs.get() && isSwipingEnabled && super.onInterceptTouchEvent(event);
    }
}
