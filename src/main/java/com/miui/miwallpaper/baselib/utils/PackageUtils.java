package com.miui.miwallpaper.baselib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * Returned when the package is not installed: below any real version code.
     */
    private static final long VERSION_CODE_NOT_INSTALLED = -1L;

    /**
     * The installed package's version code (its long form), or -1 when it is not installed.
     */
    public static long getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return VERSION_CODE_NOT_INSTALLED;
        }
    }
}
