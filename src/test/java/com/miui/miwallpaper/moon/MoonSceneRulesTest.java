/*
 * Checks two rules of the player under Robolectric: which AOD slot each sleep picks and how screen
 * height sets the static AOD moon position, and how the phase table is interpolated into the AOD
 * moon and light rotations. Each test starts MoonSuperWallpaper as the home wallpaper through
 * WallpaperHost. It then drives the player with commands or direct messages and checks its private
 * fields by reflection and the events it logged.
 */
package com.miui.miwallpaper.moon;

import static com.miui.miwallpaper.moon.WallpaperHost.field;
import static com.miui.miwallpaper.moon.WallpaperHost.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.provider.Settings;

import com.google.android.filament.MaterialInstance;
import com.google.android.filament.utils.Float3;
import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;
import com.miui.miwallpaper.moon.superwallpaper.MoonSuperWallpaper;
import com.miui.mrengine.MoonMrePlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The rules the wallpapers rest on: AOD slots and screen bands, the phrase table. */
@RunWith(RobolectricTestRunner.class)
public class MoonSceneRulesTest {
    private static final float EPSILON = 1e-3f;

    private final Application app = RuntimeEnvironment.getApplication();
    private WallpaperHost host;
    private MoonMrePlayer player;

    private void start() throws Exception {
        host = WallpaperHost.start(MoonSuperWallpaper.class, false);
        player = host.player();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    private static void assertAt(float x, float y, float z, Float3 actual) {
        assertEquals(x, actual.getX(), EPSILON);
        assertEquals(y, actual.getY(), EPSILON);
        assertEquals(z, actual.getZ(), EPSILON);
    }

    /**
     * Sends the event straight to the player, not through the service, then runs one second of
     * frames so the position is read after it has settled.
     */
    private void staticAod(String event) throws Exception {
        player.sendMessage(event);
        WallpaperHost.play(Duration.ofSeconds(1));
    }

    @Test
    public void aodSlotsTakeTurnsAndTheScreenHeightPicksTheBand() throws Exception {
        WallpaperHost.installPackage("com.miui.miwallpaper", 206000420L);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        start();

        // Start already sends ForceLock while the keyguard is locked, so the log is cleared and
        // the check sees only the event from this sleep.
        ShadowLog.clear();
        host.command(SuperWallpaper.COMMAND_GOING_TO_SLEEP);
        assertTrue(received("ForceLock"));

        Settings.Secure.putInt(app.getContentResolver(), "doze_always_on", 1);
        Settings.Secure.putInt(app.getContentResolver(), "aod_using_super_wallpaper", 1);
        // With both AOD settings on, each sleep moves to the next slot: 1, then 2, then back to 0.
        // Waking between sleeps lets the next sleep advance again.
        for (String slot : new String[]{"AOD_1", "AOD_2", "AOD_0"}) {
            host.command(SuperWallpaper.COMMAND_GOING_TO_SLEEP);
            assertTrue(slot, received(slot));
            host.command(SuperWallpaper.COMMAND_WAKING_UP);
        }

        RuntimeEnvironment.setQualifiers("w360dp-h700dp-xxxhdpi"); // 2800 px high
        staticAod("ForceStaticAOD_1");
        assertAt(0f, 0.2f, 1.2f, field(player, "realTimeMoonPos"));
        // The taller screen falls in another band: z stays 1.2, but y drops from 0.2 to -0.5.
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-xxxhdpi"); // 3200 px high
        staticAod("ForceStaticAOD_2");
        assertAt(0f, -0.5f, 1.2f, field(player, "realTimeMoonPos"));
    }

    @Test
    public void phraseTableInterpolatesTheAodMoonAndLight() throws Exception {
        start();

        player.sendMessage("Phrase_-95"); // halfway between the entries for -100 and -90
        assertAt(-2.75f, -161.5f, 90f, field(player, "aodLightEuler"));
        assertAt(17.24f, 99.89f, -11.53f, field(player, "aodMoonEuler"));
        MaterialInstance atom = field(player, "atomMaterialInstance");
        assertEquals(0.25f, atom.getFloats("phraseShellPower")[0], EPSILON);

        player.sendMessage("Phrase_150"); // beyond the table: no rotation
        assertAt(0f, 0f, 0f, field(player, "aodMoonEuler"));
    }
}
