// Stand-in for the client of the system's own wallpaper service, which the system image holds and
// no package registry serves. It answers from the device's state as WallpaperManager reports it.
package com.miui.miwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;

public class MiuiWallpaperManager {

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
     * lock wallpaper id above 0), else the home screen's; below API 34 its own is an image.
     */
    public String getMiuiWallpaperType(int which) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        WallpaperInfo info = which != WallpaperManager.FLAG_LOCK
                || wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK) <= 0
                ? wallpaperManager.getWallpaperInfo()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? wallpaperManager.getWallpaperInfo(WallpaperManager.FLAG_LOCK) : null;
        if (info == null) {
            return "image_wallpaper";
        }
        return mContext.getPackageName().equals(info.getPackageName()) ? "super_wallpaper" : "live_wallpaper";
    }

    public interface MiuiWallpaperManagerCallback {
        void onMiuiWallpaperInitialized(MiuiWallpaperManager miuiWallpaperManager);
    }
}
