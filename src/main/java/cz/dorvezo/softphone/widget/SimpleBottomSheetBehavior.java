/*
 * A bottom sheet behaviour that can be hidden and starts hidden; CoordinatorLayout builds it from
 * the layout XML, and from finds it on a view.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A hideable bottom sheet that starts hidden; attached from XML (app:layout_behavior).
 */
public class SimpleBottomSheetBehavior extends BottomSheetBehavior<View> {

    public SimpleBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This comes before setState, since a sheet that is not hideable does not take
        // STATE_HIDDEN.
        setHideable(true);
        setState(STATE_HIDDEN);
    }

    public static SimpleBottomSheetBehavior from(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view outside a CoordinatorLayout, or with another behaviour, throws
        // IllegalArgumentException, so the cast below cannot fail.
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof SimpleBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view has no SimpleBottomSheetBehavior");
        }
        return (SimpleBottomSheetBehavior) ((CoordinatorLayout.LayoutParams) params).getBehavior();
    }
}
