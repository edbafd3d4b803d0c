package com.miui.miwallpaper.moon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Trace;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;
import com.miui.mrengine.MoonMrePlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

/**
 * Does the system's part for a live wallpaper under Robolectric, and no more: it creates and binds
 * the service, attaches an engine, and then hands on commands, broadcasts, offsets and visibility
 * as the system sends them.
 */
public final class WallpaperHost {
    private static final Duration FRAME = Duration.ofMillis(16);

    public final ServiceController<? extends SuperWallpaper> controller;
    public final SuperWallpaper service;
    public IWallpaperEngine engine;

    private WallpaperHost(Class<? extends SuperWallpaper> type, boolean preview) throws Exception {
        // As on a device that is not tracing: the player opens trace sections it never closes.
        Trace.setAppTracingAllowed(false);
        // Vsync comes with the clock, every 16 ms, as on a 60 Hz display.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
        if (!preview) {
            // A wallpaper attached for the home screen is the device's current one.
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
            WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, type));
        }
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        engine = attach(preview);
        visibility(true);
    }

    /** Attaches an engine of the service, as the system does for a screen or a preview. */
    public IWallpaperEngine attach(boolean preview) throws Exception {
        IWallpaperService wallpaperService = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        IWallpaperEngine[] attachedEngine = new IWallpaperEngine[1];
        IWallpaperConnection connection = new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine attached, int displayId) {
                attachedEngine[0] = attached;
            }

            @Override
            public void engineShown(IWallpaperEngine shown) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
            }
        };
        ResolveInfo resolveInfo = service.getPackageManager().resolveService(
                new Intent(WallpaperService.SERVICE_INTERFACE).setClass(service, service.getClass()), PackageManager.GET_META_DATA);
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        wallpaperService.attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER,
                preview, metrics.widthPixels, metrics.heightPixels, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, new WallpaperInfo(service, resolveInfo));
        play(Duration.ofSeconds(1));
        return attachedEngine[0];
    }

    public static WallpaperHost start(Class<? extends SuperWallpaper> type, boolean preview) throws Exception {
        return new WallpaperHost(type, preview);
    }

    /** Lets handlers, frames and animations run for that long, one vsync at a time. */
    public static void play(Duration duration) {
        for (Duration played = Duration.ZERO; played.compareTo(duration) < 0; played = played.plus(FRAME)) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
        }
    }

    public void command(String action, int x, int y, int z, Bundle extras) throws Exception {
        engine.dispatchWallpaperCommand(action, x, y, z, extras);
        play(Duration.ofSeconds(4));
    }

    public void command(String action) throws Exception {
        command(action, 0, 0, 0, null);
    }

    public void broadcast(Intent intent) {
        service.sendBroadcast(intent);
        play(Duration.ofSeconds(4));
    }

    /** The launcher's scroll: the system hands it to the engine's window. */
    public void offsets(float xOffset) throws Exception {
        Object window = field(engineObject(), "mWindow");
        Method dispatch = window.getClass().getMethod("dispatchWallpaperOffsets",
                float.class, float.class, float.class, float.class, float.class, boolean.class);
        dispatch.invoke(window, xOffset, 0.5f, 0.25f, 0f, 0f, false);
        play(Duration.ofSeconds(2));
    }

    public void visibility(boolean visible) throws Exception {
        engine.setVisibility(visible);
        play(Duration.ofSeconds(1));
    }

    /** Installs a package at that version code, as device state. */
    public static void installPackage(String name, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A configuration change (e.g. "+night", "+land"), handed to the application and the service as the system does. */
    public void configure(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration configuration = service.getResources().getConfiguration();
        service.getApplication().onConfigurationChanged(configuration);
        service.onConfigurationChanged(configuration);
        play(Duration.ofSeconds(1));
    }

    /** What the service writes when the system's dump tool asks it. */
    public String dump() throws Exception {
        StringWriter out = new StringWriter();
        Method dump = WallpaperService.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
        dump.setAccessible(true);
        dump.invoke(service, FileDescriptor.out, new PrintWriter(out, true), new String[0]);
        return out.toString();
    }

    /** The system lets the engine and then the service go. */
    public void destroy() throws Exception {
        engine.destroy();
        controller.destroy();
        play(Duration.ofSeconds(1));
    }

    public WallpaperService.Engine engineObject() throws Exception {
        return (WallpaperService.Engine) field(engine, "mEngine");
    }

    public MoonMrePlayer player() throws Exception {
        return (MoonMrePlayer) field(service, "mFilamentPlayer");
    }

    /** Whether the player was handed that event. */
    public static boolean received(String event) {
        return ShadowLog.getLogsForTag("MoonMrePlayer").stream()
                .anyMatch(log -> log.msg.equals("mreSendMessage-event: " + event));
    }

    /** The last event the player was handed. */
    public static String lastReceived() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MoonMrePlayer");
        for (int i = logs.size() - 1; i >= 0; i--) {
            String msg = logs.get(i).msg;
            if (msg.startsWith("mreSendMessage-event: ")) {
                return msg.substring("mreSendMessage-event: ".length());
            }
        }
        return null;
    }

    /** Reads a field the object or one of its classes declares, whatever its visibility. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
