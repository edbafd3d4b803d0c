package com.miui.miwallpaper.basesuperwallpaper;

import android.content.Context;
import android.provider.Settings;

public class SuperWallpaperHelper {

    /**
     * Settings.System, the scale of the render resolution; absent counts as 1.
     */
    private static final String KEY_RES_SCALE = "super_wallpaper_res_scale";

    public static float getResScale(Context context) {
        return Settings.System.getFloat(context.getContentResolver(), KEY_RES_SCALE, 1.0f);
    }
}
