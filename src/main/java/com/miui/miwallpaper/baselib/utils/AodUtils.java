package com.miui.miwallpaper.baselib.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

public class AodUtils {

    /**
     * Settings.Secure, 1 while the always-on display is switched on; absent counts as off.
     */
    private static final String KEY_AOD_OPENED = "doze_always_on";
    /**
     * Settings.Secure, 1 while the always-on display shows the super wallpaper's style; absent
     * counts as 0.
     */
    private static final String KEY_AOD_USING_SUPER_WALLPAPER = "aod_using_super_wallpaper";

    /**
     * The player knows three AOD slots, 0 (high), 1 (middle) and 2 (low).
     */
    private static final int AOD_SLOT_COUNT = 3;

    /**
     * Where the player draws the moon's centre in slots 0, 1 and 2, as a fraction of the screen
     * height from the top: its AOD moon heights 0.9, 0.1 and -0.7 seen at fov 18 from the camera
     * 23.2 units away.
     */
    private static final float[] AOD_SLOT_Y_FRACTIONS = {0.377f, 0.486f, 0.595f};

    public static boolean isAodOpened(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), KEY_AOD_OPENED, 0) == 1;
    }

    public static boolean isAodUsingSuperWallpaperStyle(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), KEY_AOD_USING_SUPER_WALLPAPER, 0) == 1;
    }

    /**
     * The slot after this one: 0, 1, 2, then 0 again.
     */
    public static int getNextUnityAodYPos(int pos) {
        return (pos + 1) % AOD_SLOT_COUNT;
    }

    /**
     * The y offset in pixels, from the top of the screen, at which the AOD clock stands by the
     * moon in slot pos (0, 1 or 2), for the default display's real height in portrait.
     */
    public static int getNextAodYPos(Context context, int pos) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int height = Math.max(metrics.widthPixels, metrics.heightPixels);
        return Math.round(height * AOD_SLOT_Y_FRACTIONS[pos]);
    }
}
