/*
 * Converts dp to pixels by the display density, rounded; 2.5dp at density 2 gives 5.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

public final class Units {
    private Units() {
    }

    /** Density-independent pixels to pixels. */
    public static int dp(float dp) {
        return Math.round(dp * AndroidUtil.getResources().getDisplayMetrics().density);
    }
}
