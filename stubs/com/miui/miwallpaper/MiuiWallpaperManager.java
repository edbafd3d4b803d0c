/*
 * Stand-in for the client of the system's own wallpaper service, which the system image holds and
 * no package registry serves. It keeps only what SuperWallpaper calls and answers from the
 * device's state as WallpaperManager reports it.
 */
package com.miui.miwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

public class MiuiWallpaperManager {

    private static final String TYPE_SUPER_WALLPAPER = "super_wallpaper";
    private static final String TYPE_LIVE_WALLPAPER = "live_wallpaper";
    private static final String TYPE_IMAGE_WALLPAPER = "image_wallpaper";

    private final Context mContext;

    private MiuiWallpaperManager(Context context) {
        mContext = context;
    }

    /**
     * Hands the manager to the callback at once, on the caller's thread.
     */
    public static void init(Context context, MiuiWallpaperManagerCallback callback) {
        callback.onMiuiWallpaperInitialized(new MiuiWallpaperManager(context.getApplicationContext()));
    }

    /**
     * What the screen which (WallpaperManager.FLAG_SYSTEM or FLAG_LOCK) shows: "super_wallpaper"
     * for a live wallpaper of this app's package, "live_wallpaper" for another live wallpaper,
     * "image_wallpaper" otherwise. The lock screen shows its own wallpaper when it has one (a
     * lock wallpaper id above 0), else the home screen's.
     */
    public String getMiuiWallpaperType(int which) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        WallpaperInfo info = which == WallpaperManager.FLAG_LOCK
                && wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK) > 0
                ? wallpaperManager.getWallpaperInfo(WallpaperManager.FLAG_LOCK)
                : wallpaperManager.getWallpaperInfo();
        if (info == null) {
            return TYPE_IMAGE_WALLPAPER;
        }
        return mContext.getPackageName().equals(info.getPackageName()) ? TYPE_SUPER_WALLPAPER : TYPE_LIVE_WALLPAPER;
    }

    public interface MiuiWallpaperManagerCallback {
        void onMiuiWallpaperInitialized(MiuiWallpaperManager miuiWallpaperManager);
    }
}
