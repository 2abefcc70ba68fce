package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

/**
 * Stand-in for the APICloud app engine's core helpers: only the conversion the modules call.
 */
public class UZCoreUtil {

    /** Pixels to dips by the display density. */
    public static int pixToDip(int pix) {
        return Math.round(pix / Resources.getSystem().getDisplayMetrics().density);
    }
}
