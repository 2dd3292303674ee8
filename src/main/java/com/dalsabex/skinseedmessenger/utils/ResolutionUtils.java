package com.dalsabex.skinseedmessenger.utils;

import android.content.res.Resources;

public class ResolutionUtils {

    /**
     * Uses the system display metrics, so no Context is needed. Rounds to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
