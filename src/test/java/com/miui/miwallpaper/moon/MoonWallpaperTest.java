/*
 * Drives MoonSuperWallpaper and MoonPreviewSuperWallpaper the way the system would, with one test
 * per behaviour. WallpaperHost creates and binds the service, attaches an engine, and forwards
 * commands, broadcasts, offsets and visibility. After each of these it runs the main looper in 16
 * ms vsync steps, so transitions finish before the asserts. Device state (keyguard, AOD and
 * power-save settings, display state, configuration) is set through Robolectric shadows and
 * Settings before or between these calls. The asserts read the player's private fields by
 * reflection with field(), and they check the events the player logged under the "MoonMrePlayer"
 * tag with received() and lastReceived().
 */
package com.miui.miwallpaper.moon;

import static com.miui.miwallpaper.moon.WallpaperHost.field;
import static com.miui.miwallpaper.moon.WallpaperHost.lastReceived;
import static com.miui.miwallpaper.moon.WallpaperHost.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;

import com.google.android.filament.Camera;
import com.google.android.filament.Renderer;
import com.google.android.filament.Scene;
import com.google.android.filament.TransformManager;
import com.google.android.filament.View;
import com.google.android.filament.android.UiHelper;
import com.google.android.filament.utils.Float3;
import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;
import com.miui.miwallpaper.moon.superwallpaper.MoonPhaseUpdateHelper;
import com.miui.miwallpaper.moon.superwallpaper.MoonPreviewSuperWallpaper;
import com.miui.miwallpaper.moon.superwallpaper.MoonSuperWallpaper;
import com.miui.mrengine.MoonMrePlayer;
import com.miui.sample_miui_demo_moon.Mesh;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** One test for each thing the wallpapers do, each from the wallpaper's start as the system runs it. */
@RunWith(RobolectricTestRunner.class)
public class MoonWallpaperTest {
    private static final float EPSILON = 1e-3f;

    private final Application app = RuntimeEnvironment.getApplication();
    private WallpaperHost host;
    private MoonMrePlayer player;

    @After
    public void tearDown() throws Exception {
        // destroy() clears host, so a test that already destroyed the wallpaper is not destroyed a
        // second time here.
        if (host != null) {
            destroy();
        }
    }

    private void start(Class<? extends SuperWallpaper> type, boolean preview) throws Exception {
        host = WallpaperHost.start(type, preview);
        player = host.player();
        host.offsets(0f); // the launcher's first offsets, which mark the wallpaper as initialised
    }

    private void destroy() throws Exception {
        host.destroy();
        host = null;
    }

    private void keyguard(boolean locked) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    private void aod(boolean on) {
        // The two secure settings are always written together, both 1 or both 0.
        Settings.Secure.putInt(app.getContentResolver(), "doze_always_on", on ? 1 : 0);
        Settings.Secure.putInt(app.getContentResolver(), "aod_using_super_wallpaper", on ? 1 : 0);
    }

    private void display(int state) {
        // The AOD offset test shows that the offset broadcast only moves the moon while this
        // shadow display reports STATE_DOZE.
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)).setState(state);
    }

    private String state() throws Exception {
        // The state's string form is what the tests compare against, for example "FLOCK", "LOCK",
        // "HOME", "AOD1" or "FStaticLock".
        return field(player, "curMoonState").toString();
    }

    private double fov() throws Exception {
        return field(player, "realTimeFov");
    }

    private Float3 moon() throws Exception {
        return field(player, "realTimeMoonPos");
    }

    /** The translation the moon's transform was given, x mirrored back from right-handed. */
    private float[] moonTransform() throws Exception {
        TransformManager tm = field(player, "tm");
        int planet = field(player, "planet");
        // In the column-major 4x4 matrix, entries 12 to 14 hold the translation.
        float[] m = tm.getTransform(tm.getInstance(planet), null);
        return new float[]{-m[12], m[13], m[14]};
    }

    private static void assertAt(Float3 expected, Float3 actual) {
        assertEquals(expected.getX(), actual.getX(), EPSILON);
        assertEquals(expected.getY(), actual.getY(), EPSILON);
        assertEquals(expected.getZ(), actual.getZ(), EPSILON);
    }

    private Float3 phrase(String table, int index) throws Exception {
        Object[] phrases = field(player, table);
        // Returns the "data" Float3 of entry index in the named table. For the lock and home
        // tables it is compared with the moon position; in the phase table its x is the phase key.
        return field(phrases[index], "data");
    }

    private long frames() throws Exception {
        Renderer renderer = field(player, "renderer");
        // The frame count shows that a transition was actually drawn. With 16 ms per vsync, more
        // than 60 new frames means at least 960 ms of drawing.
        return renderer.getFrameCount();
    }

    @Test
    public void startBuildsTheSceneAndRendersTheLockScreen() throws Exception {
        // Updated earlier today: only the start's forced update sends the phase.
        Settings.Global.putLong(app.getContentResolver(), "last_moon_phase_update_time", System.currentTimeMillis());
        keyguard(true);
        start(MoonSuperWallpaper.class, false);

        // After start, the scene must hold the three meshes' renderables, the sky plane and the
        // light.
        Scene scene = field(player, "scene");
        for (String mesh : new String[]{"mesh", "atomMesh", "satelliteMesh"}) {
            assertTrue(mesh, scene.hasEntity(((Mesh) field(player, mesh)).getRenderable()));
        }
        assertTrue(scene.hasEntity(field(player, "skyPlaneRenderable")) && scene.hasEntity(field(player, "light")));
        // A locked keyguard at start forces the lock form, so the state is FLOCK rather than LOCK.
        assertEquals("FLOCK", state());
        assertTrue(received("ForceLock") && received("SysRes_320_470") && received("ResScale_1.0"));
        assertTrue(received("Phrase_" + MoonPhaseUpdateHelper.getCurrentMoonPhase()));
        // At start, desk position 0 is announced.
        assertEquals("Land_0", field(player, "prevLandEvent"));
        assertTrue(frames() > 0);
    }

    @Test
    public void wakingUpLockedMovesTheMoonToALockPhraseAndTurnsIt() throws Exception {
        aod(true);
        keyguard(true);
        start(MoonSuperWallpaper.class, false);
        // Sleeping first means the waking-up that follows runs the real Lock transition, not the
        // forced one from start.
        host.command(SuperWallpaper.COMMAND_GOING_TO_SLEEP);

        long before = frames();
        host.command(SuperWallpaper.COMMAND_WAKING_UP);

        assertEquals("Lock", lastReceived());
        assertEquals("LOCK", state());
        assertTrue(frames() > before + 60);
        Object[] lockPhrases = field(player, "lockPhrase");
        boolean atALockPhrase = false;
        // The lock position is picked from several entries, so the test accepts any of them. A
        // match is a summed absolute x, y and z difference below EPSILON.
        for (int i = 0; i < lockPhrases.length; i++) {
            Float3 at = phrase("lockPhrase", i);
            atALockPhrase |= Math.abs(at.getX() - moon().getX()) + Math.abs(at.getY() - moon().getY())
                    + Math.abs(at.getZ() - moon().getZ()) < EPSILON;
        }
        assertTrue(atALockPhrase);
        assertEquals(15.0, fov(), EPSILON);
        assertEquals(1.0f, (float) field(player, "realTimeSkyValue"), EPSILON);
        Camera camera = field(player, "camera");
        // The camera is checked as well, to show the 15 degree field of view reached Filament and
        // not only the player's field.
        assertEquals(15.0, camera.getFieldOfViewInDegrees(Camera.Fov.VERTICAL), EPSILON);
        // After the transition the moon turns by itself.
        Float3 turned = field(player, "realTimeMoonEuler");
        // Euler angles are read before and after 300 ms of frames; a y change above 0.1 shows the
        // moon keeps rotating once the transition is over.
        WallpaperHost.play(Duration.ofMillis(300));
        assertTrue(Math.abs(turned.getY() - ((Float3) field(player, "realTimeMoonEuler")).getY()) > 0.1f);

        // On some draws (2 in 9) the satellite flies in, growing from its key size to full size.
        for (int i = 0; i < 80 && !(boolean) field(player, "isSatelliteFly"); i++) {
            host.command(SuperWallpaper.COMMAND_GOING_TO_SLEEP);
            host.command(SuperWallpaper.COMMAND_WAKING_UP);
        }
        assertEquals(1.0f, (float) field(player, "realTimeSatelliteScale"), EPSILON);
    }

    @Test
    public void keyguardGoingAwayShowsTheDesk() throws Exception {
        keyguard(true);
        start(MoonSuperWallpaper.class, false);
        // The shadow keyguard is unlocked before KEYGUARD_GOING_AWAY, so the wallpaper sees it
        // unlocked when it handles the command.
        keyguard(false);
        long before = frames();

        host.command(SuperWallpaper.COMMAND_KEYGUARD_GOING_AWAY);

        assertEquals("Desk", lastReceived());
        assertTrue(frames() > before + 60); // the 1.5 s transition is drawn
        assertEquals("HOME", state());
        // Start announced desk position 0, so the moon goes to the first home entry with a 10
        // degree field of view.
        assertAt(phrase("homePhrase", 0), moon());
        assertEquals(10.0, fov(), EPSILON);
        View view = field(player, "view");
        int[] parts = field(player, "partsLayerMask");
        // Part 0's layer is visible in the view and its mesh is loaded.
        assertTrue((view.getVisibleLayers() & parts[0]) != 0);
        Object[] partMesh = field(player, "partMesh");
        assertTrue(partMesh[0] != null);
    }

    @Test
    public void goingToSleepWithAodMovesTheMoonToTheNextAodSlot() throws Exception {
        aod(true);
        WallpaperHost.installPackage("com.miui.miwallpaper", 206000420L); // the slots take turns
        start(MoonSuperWallpaper.class, false);
        long before = frames();

        host.command(SuperWallpaper.COMMAND_GOING_TO_SLEEP);

        // The first sleep after start goes to slot 1, which places the moon at (0, 0.1, 1.2) with
        // an 18 degree field of view and the sky at 0.
        assertEquals("AOD_1", lastReceived());
        assertTrue(frames() > before + 60); // the 1.5 s transition is drawn
        assertEquals("AOD1", state());
        assertAt(new Float3(0f, 0.1f, 1.2f), moon());
        assertEquals(18.0, fov(), EPSILON);
        assertEquals(0f, (float) field(player, "realTimeSkyValue"), EPSILON);
        int stored = Settings.Secure.getInt(app.getContentResolver(), "super_wallpaper_aod_position", -1);
        // The position written to the secure setting is the same one sent out in the
        // aod_init_positon broadcast.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.miui.miwallpaper.aod_init_positon".equals(intent.getAction()))
                .findFirst().get();
        assertEquals(stored, sent.getIntExtra("aod_position", -1));
        // Handed back as the AOD offset, the stored position leaves the moon where it is.
        display(Display.STATE_DOZE);
        // The middle element carries the position, and the player is handed
        // AODOffset_0_<position>. The wider 0.01 tolerance allows for the round trip through an
        // int.
        host.broadcast(new Intent(SuperWallpaper.RECEIVER_ACTION_AOD_OFFSET)
                .putExtra("action_aod_offset", new int[]{0, stored, 0}));
        assertEquals("AODOffset_0_" + stored, lastReceived());
        assertEquals(0.1f, moon().getY(), 0.01f);
    }

    @Test
    public void aodOffsetMovesTheMoonWhileTheDisplayDozes() throws Exception {
        aod(true);
        // The display dozes at start. It is switched to ON for the first broadcast to show that an
        // offset is ignored while the screen is on.
        display(Display.STATE_DOZE);
        start(MoonSuperWallpaper.class, false);
        Intent intent = new Intent(SuperWallpaper.RECEIVER_ACTION_AOD_OFFSET);
        intent.putExtra("action_aod_offset", new int[]{0, 235, 0});

        display(Display.STATE_ON);
        host.broadcast(intent);
        assertFalse(received("AODOffset_0_235"));

        display(Display.STATE_DOZE);
        host.broadcast(intent);
        assertTrue(received("AODOffset_0_235"));
        // The offset is taken as a fraction of 470: 235 / 470 gives t = 0.5. The quadratic then
        // gives -1.178 * 0.25 - 6.015 * 0.5 + 3.383 = 0.081 for y.
        float t = 235f / 470f;
        assertEquals(-1.178f * t * t - 6.015f * t + 3.383f, moon().getY(), EPSILON);
        // The moon's transform holds the same y, so the offset reached the renderable and not only
        // the tracked position.
        assertEquals(moon().getY(), moonTransform()[1], EPSILON);
        // The slot's own position stays at (0, 0.1, 1.2); only the live position is moved by the
        // offset.
        assertAt(new Float3(0f, 0.1f, 1.2f), field(player, "moonPosAOD1"));
    }

    @Test
    public void landChangeMovesTheMoonToThatDeskPosition() throws Exception {
        start(MoonSuperWallpaper.class, false);

        Intent intent = new Intent(SuperWallpaper.RECEIVER_ACTION_LAND_CHANGE);
        // Position 3 becomes curHomePhrase and moves the moon to home entry 3. The transform's z
        // confirms the renderable followed.
        intent.putExtra("position", 3);
        host.broadcast(intent);

        assertEquals(3, (int) field(player, "curHomePhrase"));
        assertAt(phrase("homePhrase", 3), moon());
        float[] moved = moonTransform();
        assertEquals(moon().getZ(), moved[2], EPSILON);
    }

    @Test
    public void deskScrollShiftsTheCamera() throws Exception {
        start(MoonSuperWallpaper.class, false);

        // An x offset of 0.5 is sent on as Offset_50.0. It gives a camera shift of 0.125, applied
        // to the Filament camera with the opposite sign, -0.125.
        host.offsets(0.5f);
        WallpaperHost.play(Duration.ofSeconds(3));

        assertTrue(received("Offset_50.0"));
        assertEquals(0.125, field(player, "realTimeCameraXShift"), EPSILON);
        Camera camera = field(player, "camera");
        assertEquals(-0.125, camera.getShift()[0], EPSILON);
    }

    @Test
    public void moonPhaseReachesTheAodMoon() throws Exception {
        aod(true);
        start(MoonSuperWallpaper.class, false);
        // The clock went back more than a day since the last update: the phase is updated again.
        Settings.Global.putLong(app.getContentResolver(), "last_moon_phase_update_time",
                System.currentTimeMillis() + 25 * 3600_000L);

        // The phase is set to 40 and is sent at the next sleep, because the stored update time
        // makes an update due. The global current_moon_phase setting then reads 40.
        MoonPhaseUpdateHelper.notifyAllMoonPhaseChange(app, 40);
        host.command(SuperWallpaper.COMMAND_GOING_TO_SLEEP);

        assertTrue(received("Phrase_40"));
        assertEquals(40, Settings.Global.getInt(app.getContentResolver(), "current_moon_phase"));
        // 40 lies between the phrase table's entries for 33.2 and 50.
        Object[] table = field(player, "phrase");
        Float3 from = field(table[9], "moonRot");
        Float3 to = field(table[10], "moonRot");
        // The expected rotation is a linear blend of entries 9 and 10. With keys 33.2 and 50, f =
        // (40 - 33.2) / 16.8, about 0.405.
        float f = (40f - ((Float3) field(table[9], "data")).getX())
                / (((Float3) field(table[10], "data")).getX() - ((Float3) field(table[9], "data")).getX());
        assertAt(new Float3(from.getX() + (to.getX() - from.getX()) * f, from.getY() + (to.getY() - from.getY()) * f,
                from.getZ() + (to.getZ() - from.getZ()) * f), field(player, "realTimeMoonEuler"));
    }

    @Test
    public void unlockUpdatesTheMoonPhaseAfterAPreviewEngineCloses() throws Exception {
        start(MoonSuperWallpaper.class, false);
        // A second engine is attached in preview mode and destroyed, as the picker does. One
        // second of frames follows before the update time is cleared to 0, which makes an update
        // due.
        host.attach(true).destroy(); // the picker's preview of this wallpaper comes and goes
        WallpaperHost.play(Duration.ofSeconds(1));
        Settings.Global.putLong(app.getContentResolver(), "last_moon_phase_update_time", 0);

        host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));

        // Unlocking must still send the current phase even though a preview engine has come and
        // gone.
        assertEquals("Phrase_" + MoonPhaseUpdateHelper.getCurrentMoonPhase(), lastReceived());
    }

    @Test
    public void powerSaveModeShowsStaticFormsAndTheDeskAsLock() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "POWER_SAVE_MODE_OPEN", 1);
        start(MoonSuperWallpaper.class, false);

        // Power save is already on at start, so the static lock form is forced and the field of
        // view is 15.
        assertTrue(received("ForceStaticLock") && received("IsPowerSaveMode_true"));
        assertEquals("FStaticLock", state());
        assertEquals(15.0, fov(), EPSILON);

        // In power save, the desk command and the scroll are dropped: the state stays FStaticLock
        // and neither Desk nor Offset_50.0 is sent.
        host.command(SuperWallpaper.ACTION_DESK);
        host.offsets(0.5f);
        assertEquals("FStaticLock", state());
        assertFalse(received("Desk") || received("Offset_50.0"));

        aod(true);
        host.command(SuperWallpaper.COMMAND_GOING_TO_SLEEP);
        // AOD in power save uses the static form of slot 0.
        assertTrue(received("ForceStaticAOD_0"));
        assertEquals("AOD0", state());
    }

    @Test
    public void previewLoadsAllAndCrossFadesDeskPositions() throws Exception {
        start(MoonPreviewSuperWallpaper.class, true);

        assertTrue(player.isPreview);
        // The preview engine loads all parts up front.
        assertTrue(received("LoadAll"));
        host.command(SuperWallpaper.ACTION_DESK_PREVIEW);
        assertEquals("HOME", state());

        host.offsets(0.5f);
        WallpaperHost.play(Duration.ofSeconds(3));

        Bundle extras = new Bundle();
        extras.putInt("position", 2);
        // ACTION_LAND goes straight to the engine, not through host.command, so only 400 ms are
        // played and the fade can be caught midway.
        host.engine.dispatchWallpaperCommand(SuperWallpaper.ACTION_LAND, 0, 0, 0, extras);
        WallpaperHost.play(Duration.ofMillis(400));
        assertTrue((float) field(player, "realTimeDarkValue") < 0.9f); // it fades out, then in
        WallpaperHost.play(Duration.ofSeconds(2));
        assertEquals(4, (int) field(player, "targetPart")); // desk position 2 shows part 4
        Camera camera = field(player, "camera");
        assertEquals(-0.125, camera.getShift()[0], EPSILON);
        View view = field(player, "view");
        int[] parts = field(player, "partsLayerMask");
        assertTrue((view.getVisibleLayers() & parts[4]) != 0);
        assertEquals(10.0, fov(), EPSILON);
        // The preview never sends the moon phase.
        assertFalse(received("Phrase_" + MoonPhaseUpdateHelper.getCurrentMoonPhase()));
    }

    @Test
    public void previewBroadcastsForceTheLiveWallpaper() throws Exception {
        start(MoonSuperWallpaper.class, false);

        // Each preview broadcast with isPreview forces the live wallpaper into that form: lock,
        // desk, then AOD.
        host.broadcast(new Intent("miui.miwallpaper.action.LOCK_SCREEN_PREVIEW").putExtra("isPreview", true));
        assertEquals("ForceLock", lastReceived());
        assertEquals("FLOCK", state());
        host.broadcast(new Intent(SuperWallpaper.RECEIVER_ACTION_DESK_PREVIEW).putExtra("isPreview", true));
        assertEquals("Desk", lastReceived());
        assertEquals("HOME", state());
        host.broadcast(new Intent("miui.miwallpaper.action.AOD_PREVIEW").putExtra("isPreview", true));
        assertEquals("ForceAOD", lastReceived());
    }

    @Test
    public void lowMemoryLowersQualityUntilTheNextLockAndResScaleResizes() throws Exception {
        start(MoonSuperWallpaper.class, false);
        View view = field(player, "view");

        // Low memory turns multisample anti-aliasing off and dynamic resolution on. The next lock
        // clears the flag, turns dynamic resolution off and sets the HDR color buffer quality to
        // MEDIUM.
        host.service.onLowMemory();
        assertTrue(player.isLowMemory);
        assertFalse(view.getMultiSampleAntiAliasingOptions().enabled);
        assertTrue(view.getDynamicResolutionOptions().enabled);

        host.command(SuperWallpaper.ACTION_LOCK);
        assertFalse(player.isLowMemory);
        assertFalse(view.getDynamicResolutionOptions().enabled);
        assertEquals(View.QualityLevel.MEDIUM, view.getRenderQuality().hdrColorBuffer);

        Bundle extras = new Bundle();
        extras.putFloat("scale", 0.5f);
        // A scale of 0.5 halves the 320 x 470 size announced at start, giving 160 x 235.
        host.command(SuperWallpaper.ACTION_RES_SCALE, 0, 0, 0, extras);
        UiHelper uiHelper = field(player, "uiHelper");
        assertEquals(160, uiHelper.getDesiredWidth());
        assertEquals(235, uiHelper.getDesiredHeight());
    }

    @Test
    public void shownBeforeTheLaunchersFirstOffsetsItPausesTheDeskDelayAfterThem() throws Exception {
        start(MoonSuperWallpaper.class, false);
        // The thread that waited for the offsets queues the pause (message 1) as it wakes.
        Handler handler = field(host.service, "mHandler");
        // The waiting thread is a real thread that the looper does not run, so the test polls in
        // real time, 100 times 10 ms. It then plays 6 s and expects the player to stay paused.
        for (int i = 0; i < 100 && !handler.hasMessages(1); i++) {
            Thread.sleep(10);
        }
        WallpaperHost.play(Duration.ofSeconds(6));
        assertFalse(field(host.service, "mFilamentResumed"));
    }

    @Test
    public void hiddenWallpaperStopsFramesAndDestroyQuitsThePlayer() throws Exception {
        start(MoonSuperWallpaper.class, false);

        // Hidden while the lock transition plays: its frames stop after the delay all the same.
        host.engine.dispatchWallpaperCommand(SuperWallpaper.ACTION_LOCK, 0, 0, 0, null);
        host.visibility(false);
        WallpaperHost.play(Duration.ofMillis(1500));
        long stopped = frames();
        WallpaperHost.play(Duration.ofSeconds(1));
        // One further second adds no frames once the wallpaper is hidden; showing it again draws
        // at once.
        assertEquals(stopped, frames());

        host.visibility(true);
        assertTrue(frames() > stopped);

        // The engine is read before destroy, so the renderer can then be checked as no longer
        // valid for it.
        com.google.android.filament.Engine engine = field(player, "engine");
        destroy();
        assertFalse(engine.isValidRenderer(field(player, "renderer")));
        // The display changes after the service is gone: nothing more reaches its player.
        int events = ShadowLog.getLogsForTag("MoonMrePlayer").size();
        display(Display.STATE_DOZE);
        WallpaperHost.play(Duration.ofMillis(100));
        assertEquals(events, ShadowLog.getLogsForTag("MoonMrePlayer").size());
    }

    @Test
    public void nightOrientationAndLauncherGesturesReachThePlayer() throws Exception {
        start(MoonSuperWallpaper.class, false);

        // "+night" reaches the player as Night and "+land" as IsLandscape_true. The launcher
        // commands action_open_folder and action_msg_in become ZoomIn and MsgIn, and the state is
        // HOME after them.
        host.configure("+night");
        assertEquals("Night", lastReceived());
        host.configure("+land");
        assertEquals("IsLandscape_true", lastReceived());
        host.command("action_open_folder");
        assertEquals("ZoomIn", lastReceived());
        host.command("action_msg_in");
        assertEquals("MsgIn", lastReceived());
        assertEquals("HOME", state());
    }

    @Test
    public void dumpPrintsTheCommandPath() throws Exception {
        start(MoonSuperWallpaper.class, false);
        // The dump output must name the command path in use.
        assertTrue(host.dump().contains("USE_COMMAND_NOTIFICATION=true"));
    }
}
