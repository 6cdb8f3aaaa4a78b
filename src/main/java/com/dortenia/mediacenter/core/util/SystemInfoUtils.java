/*
 * Checks the running device's SDK level against the ICE_CREAM_SANDWICH constant.
 */
package com.dortenia.mediacenter.core.util;

import android.os.Build;

public class SystemInfoUtils {

    /**
     * Android 4.0 (API 14) or later.
     */
    public static boolean isAndroid4Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
