package com.miui.miwallpaper.basesuperwallpaper;

import android.content.Context;
import android.provider.Settings;

public class SuperWallpaperUtils {

    /**
     * Settings.System, followed by the wallpaper's id: the desk position chosen for that
     * wallpaper; absent counts as 0.
     */
    private static final String KEY_HOME_POSITION_PREFIX = "super_wallpaper_home_position_";
    /**
     * Settings.Secure, the AOD clock's y offset in pixels last chosen by the super wallpaper.
     */
    private static final String KEY_AOD_POSITION = "super_wallpaper_aod_position";

    public static int getSuperWallpaperHomePosition(Context context, String wallpaperId) {
        return Settings.System.getInt(context.getContentResolver(), KEY_HOME_POSITION_PREFIX + wallpaperId, 0);
    }

    /**
     * Stores the AOD position; true when the setting was written.
     */
    public static boolean setSuperWallpaperPosition(Context context, int position) {
        return Settings.Secure.putInt(context.getContentResolver(), KEY_AOD_POSITION, position);
    }
}
