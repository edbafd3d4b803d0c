/*
 * Tests that MoonPhaseUpdateHelper reacts to a user-present broadcast at most once a day, judged
 * by a last-update time kept in Settings.Global. It also tests that LunarDateUtil.calLunar and
 * getCurrentMoonPhase map lunar days to phase values. The callback registration and the update
 * task are static, so the first test undoes both in finally.
 */
package com.miui.miwallpaper.moon.superwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.miui.miwallpaper.moon.utils.LunarDateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MoonPhaseUpdateHelperTest {
    private static final String LAST = "last_moon_phase_update_time";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Each phase the helper reports is appended here, in order.
     */
    private final List<Integer> calls = new ArrayList<>();
    private final MoonPhaseUpdateHelper.MoonPhaseChangeCallback callback = calls::add;

    /**
     * Gives 23:00 on the previous day at any time of day. Seconds and milliseconds are not
     * cleared.
     */
    private static long yesterday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis() - 3600_000L;
    }

    private void unlock() {
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Runs the queued receivers before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlockUpdatesAtMostOnceADay() {
        MoonPhaseUpdateHelper.registerMoonPhaseChangeCallback(callback);
        MoonPhaseUpdateHelper.startMoonPhaseUpdateTask(context);
        try {
            int phase = MoonPhaseUpdateHelper.getCurrentMoonPhase();
            // With the last update stamped as now, an unlock must not report.
            Settings.Global.putLong(resolver, LAST, System.currentTimeMillis());
            unlock();
            assertTrue(calls.isEmpty());

            Settings.Global.putLong(resolver, LAST, yesterday());
            long before = System.currentTimeMillis();
            // The first unlock reports and stamps a new time (checked to be >= before), which
            // blocks the second unlock, so exactly one call is expected.
            unlock();
            unlock();
            assertEquals(List.of(phase), calls);
            // MIN_VALUE as the default makes a missing stored phase fail the assertion.
            assertEquals(phase, Settings.Global.getInt(resolver, "current_moon_phase", Integer.MIN_VALUE));
            assertTrue(Settings.Global.getLong(resolver, LAST, 0) >= before);
        } finally {
            MoonPhaseUpdateHelper.unregisterMoonPhaseChangeCallback(callback);
            MoonPhaseUpdateHelper.stopMoonPhaseUpdateTask(context);
        }
    }

    @Test
    public void lunarDayGivesPhase() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.set(2024, Calendar.SEPTEMBER, 17, 12, 0);
        assertArrayEquals(new int[]{2024, 8, 15}, LunarDateUtil.calLunar(c));
        // The second day is expected to be the first day of the first lunar month.
        c.set(2024, Calendar.FEBRUARY, 10, 12, 0);
        assertArrayEquals(new int[]{2024, 1, 1}, LunarDateUtil.calLunar(c));
        // table[day - 1] is the expected phase for lunar day 1 to 30. Day 1 gives -100, day 15
        // gives 0 and day 30 gives 100.
        int[] table = {-100, -95, -90, -86, -83, -74, -66, -58, -50, -42, -33, -24, -16, -8, 0,
                7, 13, 20, 27, 33, 40, 47, 53, 60, 67, 73, 80, 87, 93, 100};
        // The day comes from the current date, so the entry checked changes from day to day.
        int day = LunarDateUtil.calLunar(Calendar.getInstance())[2];
        assertEquals(table[day - 1], MoonPhaseUpdateHelper.getCurrentMoonPhase());
    }
}
