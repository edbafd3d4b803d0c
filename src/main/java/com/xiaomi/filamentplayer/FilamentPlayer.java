package com.xiaomi.filamentplayer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * Base of the players that SuperWallpaper drives: it takes the wallpaper's events as strings and
 * is resumed, paused and quit with the wallpaper. The subclass owns the scene and its renderer.
 */
public abstract class FilamentPlayer {

    public boolean isPreview;
    public boolean isPowerSaveMode;
    public boolean lowLoadMode;
    public boolean isLowMemory;

    private final Context mDisplayContext;

    public FilamentPlayer(Context context, SurfaceHolder holder, Context displayContext) {
        mDisplayContext = displayContext;
        onInit(context, holder, displayContext);
    }

    protected void onInit(Context context, SurfaceHolder holder, Context displayContext) {
    }

    public abstract void sendMessage(String event);

    public abstract void resume();

    public abstract void pause();

    public abstract void quit();

    public void lowMemory() {
    }

    public void displayChanged(int displayId, SurfaceHolder holder) {
    }

    /**
     * The real size of the display in portrait: first is the width, second the height.
     */
    public Pair<Integer, Integer> getRealWidthAndHeightPixels() {
        WindowManager manager = (WindowManager) mDisplayContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return new Pair<>(Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels));
    }
}
