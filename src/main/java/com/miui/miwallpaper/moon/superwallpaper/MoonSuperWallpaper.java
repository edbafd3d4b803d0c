/*
 * Live wallpaper service whose engine renders through MoonMrePlayer and receives moon-phase
 * updates from MoonPhaseUpdateHelper, forwarding each one to the player as a text message. Each
 * engine registers itself on creation, forces an immediate update and starts the unlock receiver
 * if needed; it undoes this on destroy. Power-save mode, read from a system setting, turns off
 * animation and makes the lock and home screens the same.
 */
package com.miui.miwallpaper.moon.superwallpaper;

import android.content.Context;
import android.provider.Settings;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;
import com.miui.mrengine.MoonMrePlayer;
import com.xiaomi.filamentplayer.FilamentPlayer;

public class MoonSuperWallpaper extends SuperWallpaper {

    /**
     * Prefix of the message sent to the player; phase -8 becomes "Phrase_-8".
     */
    private static final String EVENT_MOON_PHASE = "Phrase_";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected SuperWallpaperEngine getSuperWallpaperEngine() {
        return new MoonMreEngine();
    }

    @Override
    protected FilamentPlayer createPlayer(Context context, SurfaceHolder surfaceHolder, Context mAppContext) {
        return new MoonMrePlayer(context, surfaceHolder, mAppContext);
    }

    /**
     * This and isLockAndDeskSame return true only when the system setting POWER_SAVE_MODE_OPEN
     * equals 1; a missing setting reads as 0 and gives false.
     */
    @Override
    protected boolean isForceNoAnimation() {
        return Settings.System.getInt(getContentResolver(),
                "POWER_SAVE_MODE_OPEN", 0) == 1;
    }

    @Override
    protected boolean isLockAndDeskSame(){
        return Settings.System.getInt(getContentResolver(),
                "POWER_SAVE_MODE_OPEN", 0) == 1;
    }

    class MoonMreEngine extends SuperWallpaperEngine implements MoonPhaseUpdateHelper.MoonPhaseChangeCallback {

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // Registers before the forced update, so this engine gets the current phase at once.
            // That update also notifies every other registered engine and rewrites the stored
            // time.
            super.onCreate(surfaceHolder);
            MoonPhaseUpdateHelper.registerMoonPhaseChangeCallback(this);
            MoonPhaseUpdateHelper.updateMoonPhase(MoonSuperWallpaper.this, true);
            MoonPhaseUpdateHelper.startMoonPhaseUpdateTask(MoonSuperWallpaper.this);
        }

        @Override
        public void onDestroy() {
            // Unregisters, then stops the receiver once no engine is left, before base teardown, so
            // no phase change reaches a destroyed engine.
            MoonPhaseUpdateHelper.unregisterMoonPhaseChangeCallback(this);
            MoonPhaseUpdateHelper.stopMoonPhaseUpdateTask(MoonSuperWallpaper.this);
            super.onDestroy();
        }

        @Override
        public void onMoonPhaseChanged(int newMoonPhase) {
            sendFilamentMessage(EVENT_MOON_PHASE + newMoonPhase);
        }
    }


}
