/*
 * Preview variant of the moon wallpaper. Its engine only adds logging around the base lifecycle
 * and renders through the same MoonMrePlayer. It never registers with MoonPhaseUpdateHelper, so no
 * phase messages reach its player.
 */
package com.miui.miwallpaper.moon.superwallpaper;

import android.content.Context;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;
import com.miui.mrengine.MoonMrePlayer;
import com.xiaomi.filamentplayer.FilamentPlayer;

public class MoonPreviewSuperWallpaper extends SuperWallpaper {


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected SuperWallpaperEngine getSuperWallpaperEngine() {
        Log("SuperWallpaper Engine onCreateEngine");
        return new MoonEngine();
    }

    class MoonEngine extends SuperWallpaperEngine{

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log("Create");
            super.onCreate(surfaceHolder);
        }


        @Override
        public void onDestroy(){
            Log("Destroy");
            super.onDestroy();
        }
    }

    /**
     * Same player class as MoonSuperWallpaper, built from the contexts and holder that the base
     * class supplies.
     */
    @Override
    protected FilamentPlayer createPlayer(Context context, SurfaceHolder surfaceHolder, Context mAppContext) {
        return new MoonMrePlayer(context, surfaceHolder, mAppContext);
    }

}
