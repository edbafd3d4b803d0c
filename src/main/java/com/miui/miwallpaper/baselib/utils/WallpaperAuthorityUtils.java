package com.miui.miwallpaper.baselib.utils;

import android.app.WallpaperManager;
import android.content.Context;

import com.miui.miwallpaper.utils.SystemBuildUtils;

public class WallpaperAuthorityUtils {

    /**
     * Whether the lock screen shows a live wallpaper: its own one when it has one (a lock
     * wallpaper id above 0; below Android 14 that one is an image), else the home screen's,
     * which it then shares.
     */
    public static boolean isThemeLockLiveWallpaper(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        if (wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK) <= 0) {
            return wallpaperManager.getWallpaperInfo() != null;
        }
        return SystemBuildUtils.isAndroidUAtLeast()
                && wallpaperManager.getWallpaperInfo(WallpaperManager.FLAG_LOCK) != null;
    }
}
