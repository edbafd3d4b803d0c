/*
 * Starts the SuperWallpaper subclass named by the wallpaper property under Robolectric and drives
 * it through a script of steps, printing the moon player's state once after start and again after
 * each step. start picks the class and screen qualifiers, then hands a WallpaperHost to run for
 * every non-blank step. run dispatches on the step's first word: the device-state words go to
 * Android shadows or settings, the host words go to WallpaperHost, and any other word goes to
 * host.command as a wallpaper command. Command extras come from extras, which types each value by
 * its text.
 */
package com.miui.miwallpaper.moon;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;

import com.google.android.filament.Renderer;
import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;
import com.miui.mrengine.MoonMrePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: runs a wallpaper the way the system does (README). Not a test of its own, so the
 * plain test run leaves it out; `-Dtest=WallpaperStart` runs it with
 * `-Dwallpaper=MoonSuperWallpaper|MoonPreviewSuperWallpaper`, `-Dsteps="step; step; ..."` and
 * optionally `-Dqualifiers=...`, the device's screen (e.g. `w411dp-h891dp`).
 * A step is a wallpaper command with its extras (`action_land position=2`), or one of
 * `broadcast ACTION key=value...`, `offsets X`, `hide`, `show`, `lowmemory`, `destroy`,
 * `dump`, `wait MS`, and the device's state: `display on|doze|off`, `keyguard locked|unlocked`,
 * `night yes|no`, `orientation land|port`, `setting system|secure|global KEY=VALUE`,
 * `package NAME VERSIONCODE`. After each step it prints the player's state.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to stdout, so the wallpaper's log lines appear between
        // the printed states.
        ShadowLog.stream = System.out;
        String name = System.getProperty("wallpaper", "MoonSuperWallpaper");
        // The name must be a simple class name in the superwallpaper package. An unknown name
        // throws ClassNotFoundException, and asSubclass throws ClassCastException for a class that
        // does not extend SuperWallpaper.
        Class<? extends SuperWallpaper> type = Class.forName(
                "com.miui.miwallpaper.moon.superwallpaper." + name).asSubclass(SuperWallpaper.class);
        String qualifiers = System.getProperty("qualifiers");
        // Applied before WallpaperHost.start, so the wallpaper is created under this
        // configuration.
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // Preview mode is decided by the name alone: MoonPreviewSuperWallpaper contains "Preview"
        // and gets true.
        WallpaperHost host = WallpaperHost.start(type, name.contains("Preview"));
        printState(host);
        // Without a steps property, the empty default splits into one blank step, which is
        // skipped. For example, "hide; wait 500" yields "hide" and " wait 500", and the second is
        // trimmed and split into ["wait", "500"].
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                run(host, step.trim().split("\\s+"));
                printState(host);
            }
        }
    }

    private static void printState(WallpaperHost host) throws Exception {
        // The moon state, position and field of view are read from the player by field name
        // through WallpaperHost.field. The frame count is the renderer's own count.
        MoonMrePlayer player = host.player();
        Object position = WallpaperHost.field(player, "realTimeMoonPos");
        Renderer renderer = WallpaperHost.field(player, "renderer");
        System.out.println("moon state: " + WallpaperHost.field(player, "curMoonState")
                + ", moon position: " + position + ", fov: " + WallpaperHost.field(player, "realTimeFov")
                + ", frames drawn: " + renderer.getFrameCount());
    }

    private static void run(WallpaperHost host, String[] words) throws Exception {
        Context context = host.service;
        // When a step has no second word, arg is empty. Words that ignore arg, such as hide, still
        // work, but offsets, wait and package throw NumberFormatException on it.
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "broadcast":
                Intent intent = new Intent(arg);
                // For a broadcast, arg is the action and the extras begin at the third word.
                Bundle extras = extras(words, 2);
                intent.putExtras(extras);
                host.broadcast(intent);
                break;
            case "offsets":
                host.offsets(Float.parseFloat(arg));
                break;
            case "hide":
            case "show":
                host.visibility(words[0].equals("show"));
                break;
            case "lowmemory":
                host.service.onLowMemory();
                WallpaperHost.play(Duration.ofSeconds(1));
                break;
            case "destroy":
                host.destroy();
                break;
            case "dump":
                System.out.print(host.dump());
                break;
            case "package":
                // words[2] is the version code, so a package step without a third word throws
                // ArrayIndexOutOfBoundsException.
                WallpaperHost.installPackage(arg, Long.parseLong(words[2]));
                break;
            case "night":
                // Any arg other than yes selects notnight.
                host.configure(arg.equals("yes") ? "+night" : "+notnight");
                break;
            case "orientation":
                // Any arg other than land selects portrait.
                host.configure(arg.equals("land") ? "+land" : "+port");
                break;
            case "wait":
                WallpaperHost.play(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "display":
                Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
                // Any arg other than doze or off sets the default display to STATE_ON.
                shadowOf(display).setState(arg.equals("doze") ? Display.STATE_DOZE
                        : arg.equals("off") ? Display.STATE_OFF : Display.STATE_ON);
                break;
            case "keyguard":
                // Any arg other than locked unlocks the keyguard.
                shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(arg.equals("locked"));
                break;
            case "setting":
                // Only the first = splits, so "setting secure a=b=c" stores key a with value
                // "b=c". Any table name other than system or secure writes to Global.
                String[] pair = words[2].split("=", 2);
                if (arg.equals("system")) {
                    Settings.System.putString(context.getContentResolver(), pair[0], pair[1]);
                } else if (arg.equals("secure")) {
                    Settings.Secure.putString(context.getContentResolver(), pair[0], pair[1]);
                } else {
                    Settings.Global.putString(context.getContentResolver(), pair[0], pair[1]);
                }
                break;
            default:
                // Any other first word is a wallpaper command, with extras from the second word
                // on. x, y and z are also passed on their own and are 0 when absent, because
                // Bundle.getInt defaults to 0. For example, "action_land position=2" gives x=y=z=0
                // and extras {position=2}.
                Bundle commandExtras = extras(words, 1);
                host.command(words[0], commandExtras.getInt("x"), commandExtras.getInt("y"),
                        commandExtras.getInt("z"), commandExtras);
        }
    }

    /** key=value words: a value with commas is an int[], with a dot a float, true/false a boolean, else an int. */
    private static Bundle extras(String[] words, int from) {
        // The comma test runs first, so "1.5,2" is taken as an int array and fails in parseInt.
        // "k=5," gives int[]{5}, because split drops the trailing empty part. A repeated key keeps
        // its last value.
        Bundle extras = new Bundle();
        for (int i = from; i < words.length; i++) {
            // A word without = throws ArrayIndexOutOfBoundsException at pair[1].
            String[] pair = words[i].split("=", 2);
            String value = pair[1];
            if (value.contains(",")) {
                String[] parts = value.split(",");
                int[] numbers = new int[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    numbers[j] = Integer.parseInt(parts[j]);
                }
                extras.putIntArray(pair[0], numbers);
            } else if (value.equals("true") || value.equals("false")) {
                extras.putBoolean(pair[0], Boolean.parseBoolean(value));
            } else if (value.contains(".")) {
                extras.putFloat(pair[0], Float.parseFloat(value));
            } else {
                extras.putInt(pair[0], Integer.parseInt(value));
            }
        }
        return extras;
    }
}
