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
     * The player's AODOffset_ mapping for screens above 3000 px high, above 2600 px and the rest:
     * the moon's y is a * t * t + b * t + c, t the offset as a fraction of the screen height.
     */
    private static final float[][] AOD_OFFSET_TO_MOON_Y = {
            {0.919f, -8.18f, 4.170f}, {1.384f, -8.55f, 4.086f}, {-1.178f, -6.015f, 3.383f}};
    /**
     * The player's moon y in slots 0, 1 and 2, for the same three screen bands.
     */
    private static final float[][] AOD_SLOT_MOON_Y = {{1.1f, 0.3f, -0.5f}, {1.0f, 0.2f, -0.6f}, {0.9f, 0.1f, -0.7f}};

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
     * moon in slot pos (0, 1 or 2), for the default display's real height in portrait: the
     * offset that the player's AODOffset_ mapping takes to that slot's moon y.
     */
    public static int getNextAodYPos(Context context, int pos) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int height = Math.max(metrics.widthPixels, metrics.heightPixels);
        int band = height > 3000 ? 0 : height > 2600 ? 1 : 2;
        float[] f = AOD_OFFSET_TO_MOON_Y[band];
        double c = f[2] - AOD_SLOT_MOON_Y[band][pos];
        // The root of a * t * t + b * t + c = 0 that lies on the screen.
        double t = (-f[1] - Math.sqrt(f[1] * f[1] - 4 * f[0] * c)) / (2 * f[0]);
        return (int) Math.round(height * t);
    }
}
