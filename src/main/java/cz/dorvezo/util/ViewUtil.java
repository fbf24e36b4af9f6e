/*
 * Tells whether a view's resolved layout direction is right to left.
 */
package cz.dorvezo.util;

import android.view.View;

public final class ViewUtil {
    private ViewUtil() {
    }

    public static final class API {
        private API() {
        }

        public static boolean isRtl(View view) {
            return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }
}
