package com.miui.miwallpaper.utils;

import android.os.Build;

public class SystemBuildUtils {

    /**
     * True on Android 14 (API 34, U) and later.
     */
    public static boolean isAndroidUAtLeast() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
