package com.miui.miwallpaper.baselib.utils;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

public class WallpaperAuthorityUtils {

    /**
     * Whether the lock screen shows a live wallpaper: its own one when it has one (a lock
     * wallpaper id above 0), else the home screen's, which it then shares.
     */
    public static boolean isThemeLockLiveWallpaper(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        WallpaperInfo info = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK) > 0
                ? wallpaperManager.getWallpaperInfo(WallpaperManager.FLAG_LOCK)
                : wallpaperManager.getWallpaperInfo();
        return info != null;
    }
}
