package com.miui.miwallpaper.baselib.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayUtils {

    private static final int DISPLAY_STATE_OFF = 1;
    private static final int DISPLAY_STATE_AOD = 2;
    private static final int DISPLAY_STATE_LOCK = 3;
    private static final int DISPLAY_STATE_DESK = 4;

    /**
     * What the default display shows: 2 AOD while it dozes, 3 the lock screen while it is on
     * and the keyguard is locked, 4 the desk while it is on and unlocked, 1 otherwise (off or
     * unknown).
     */
    public static int getDisplayState(Context context) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        switch (display.getState()) {
            case Display.STATE_DOZE:
            case Display.STATE_DOZE_SUSPEND:
                return DISPLAY_STATE_AOD;
            case Display.STATE_ON:
            case Display.STATE_VR:
            case Display.STATE_ON_SUSPEND:
                KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
                return keyguardManager.isKeyguardLocked() ? DISPLAY_STATE_LOCK : DISPLAY_STATE_DESK;
            default:
                return DISPLAY_STATE_OFF;
        }
    }
}
