/*
 * Computes a moon-phase value from the lunar calendar and pushes it to registered callbacks, at
 * most once a day unless forced. updateMoonPhase gets the phase from getCurrentMoonPhase and can
 * gate it through checkShouldNotify. It then stores the time and phase in Settings.Global and
 * calls every non-null callback under a shared lock. One static receiver, started by
 * startMoonPhaseUpdateTask, repeats the gated update on each unlock. All of this state is static
 * and shared by every engine in the process.
 */
package com.miui.miwallpaper.moon.superwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;

import com.miui.miwallpaper.moon.utils.LunarDateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MoonPhaseUpdateHelper {
    /**
     * Keys in Settings.Global, not in SharedPreferences: the last notify time in epoch ms and the
     * last phase sent.
     */
    private static final String SP_KEY_LAST_MOON_PHASE_UPDATE_TIME = "last_moon_phase_update_time";
    private static final String SP_KEY_CURRENT_MOON_PHASE = "current_moon_phase";
    /**
     * 24 h in ms (86,400,000), one of the two conditions checked in checkShouldNotify.
     */
    private static final long MOON_PHASE_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;
    private static final String TAG = "MoonPhaseUpdateHelper";

    /**
     * Shared by all engines; every add, remove and iteration holds sMoonPhaseChangeLock.
     */
    private static final List<MoonPhaseChangeCallback> sMoonPhaseChangeCallbacks = new ArrayList<>();
    private static final Lock sMoonPhaseChangeLock = new ReentrantLock();
    /**
     * Built at most once and then reused; isRegistered keeps it from being registered twice.
     */
    private static BroadcastReceiver sMoonPhaseReceiver;
    private static boolean isRegistered = false;
    /**
     * Maps element 2 of calLunar's result (1..30) to a phase: 1 → -100, 15 → 0, 30 → 100. Any key
     * outside the table yields DEFAULT_MOON_PHASE.
     */
    private static final ArrayMap<Integer, Integer> sLunarToMoonPhase = new ArrayMap<>(30);
    private static final int DEFAULT_MOON_PHASE = -20;


    static {
        sLunarToMoonPhase.put(1, -100);
        sLunarToMoonPhase.put(2, -95);
        sLunarToMoonPhase.put(3, -90);
        sLunarToMoonPhase.put(4, -86);
        sLunarToMoonPhase.put(5, -83);
        sLunarToMoonPhase.put(6, -74);
        sLunarToMoonPhase.put(7, -66);
        sLunarToMoonPhase.put(8, -58);
        sLunarToMoonPhase.put(9, -50);
        sLunarToMoonPhase.put(10, -42);
        sLunarToMoonPhase.put(11, -33);
        sLunarToMoonPhase.put(12, -24);
        sLunarToMoonPhase.put(13, -16);
        sLunarToMoonPhase.put(14, -8);
        sLunarToMoonPhase.put(15, 0);
        sLunarToMoonPhase.put(16, 7);
        sLunarToMoonPhase.put(17, 13);
        sLunarToMoonPhase.put(18, 20);
        sLunarToMoonPhase.put(19, 27);
        sLunarToMoonPhase.put(20, 33);
        sLunarToMoonPhase.put(21, 40);
        sLunarToMoonPhase.put(22, 47);
        sLunarToMoonPhase.put(23, 53);
        sLunarToMoonPhase.put(24, 60);
        sLunarToMoonPhase.put(25, 67);
        sLunarToMoonPhase.put(26, 73);
        sLunarToMoonPhase.put(27, 80);
        sLunarToMoonPhase.put(28, 87);
        sLunarToMoonPhase.put(29, 93);
        sLunarToMoonPhase.put(30, 100);
    }

    public static void registerMoonPhaseChangeCallback(
            MoonPhaseChangeCallback callback) {
        sMoonPhaseChangeLock.lock();
        sMoonPhaseChangeCallbacks.add(callback);
        sMoonPhaseChangeLock.unlock();
    }

    public static void unregisterMoonPhaseChangeCallback(
            MoonPhaseChangeCallback callback) {
        sMoonPhaseChangeLock.lock();
        sMoonPhaseChangeCallbacks.remove(callback);
        sMoonPhaseChangeLock.unlock();
    }


    /**
     * Gated path: it does nothing unless checkShouldNotify allows it, so repeated unlocks within
     * one day notify only once.
     */
    public static void notifyAllMoonPhaseChange(Context context, int newPhase) {
        boolean needNotify = checkShouldNotify(context);
        if (!needNotify) {
            Log.d(TAG, "notifyAllMoonPhaseChanged: too short since last update ,do not update");
            return;
        }
        notifyAllMoonPhaseChangeChecked(context, newPhase);
    }

    /**
     * Stores the time before the phase, so the next gate check counts from this call. Callbacks
     * run synchronously on the caller's thread while the lock is held.
     */
    private static void notifyAllMoonPhaseChangeChecked(Context context, int newPhase) {
        Settings.Global.putLong(context.getContentResolver(), SP_KEY_LAST_MOON_PHASE_UPDATE_TIME, System.currentTimeMillis());
        Settings.Global.putInt(context.getContentResolver(), SP_KEY_CURRENT_MOON_PHASE, newPhase);
        sMoonPhaseChangeLock.lock();
        for (MoonPhaseChangeCallback callback : sMoonPhaseChangeCallbacks) {
            if (callback != null) {
                callback.onMoonPhaseChanged(newPhase);
            }
        }
        sMoonPhaseChangeLock.unlock();
    }

    /**
     * True when at least 24 h separate now and the last update (in either direction, through abs),
     * or when the last update is before today's 00:00:00. Example: last update 23:00 yesterday and
     * now 08:00 gives 9 h, but the update is before midnight, so it notifies. An unset key reads
     * as 0 and always passes.
     */
    private static boolean checkShouldNotify(Context context) {
        long lastUpdateTime = Settings.Global.getLong(context.getContentResolver(), SP_KEY_LAST_MOON_PHASE_UPDATE_TIME, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long todayStamp = calendar.getTimeInMillis();
        return Math.abs(System.currentTimeMillis() - lastUpdateTime) >= MOON_PHASE_UPDATE_INTERVAL || todayStamp > lastUpdateTime;
    }

    public interface MoonPhaseChangeCallback {
        void onMoonPhaseChanged(int newMoonPhase);
    }

    /**
     * The receiver's onReceive runs the gated update on each ACTION_USER_PRESENT, so unlocks are
     * subject to the daily limit.
     */
    public static void startMoonPhaseUpdateTask(Context context) {
        if (sMoonPhaseReceiver == null) {
            sMoonPhaseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (context == null || intent == null) {
                        Log.d(TAG, "onReceive: param null");
                        return;
                    }
                    if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                        updateMoonPhase(context, false);
                    }
                }
            };
        }
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(sMoonPhaseReceiver, filter);
            isRegistered = true;
            Log.d(TAG, "registerReceiver");
        }
    }

    public static void stopMoonPhaseUpdateTask(Context context) {
        // The receiver is shared: it stays while another engine's callback is registered.
        if (sMoonPhaseReceiver != null && isRegistered && sMoonPhaseChangeCallbacks.isEmpty()) {
            context.unregisterReceiver(sMoonPhaseReceiver);
            isRegistered = false;
            Log.d(TAG, "unregisterReceiver");
        }
    }

    /**
     * A true forseUpdate skips the daily gate, as on engine creation; false goes through
     * notifyAllMoonPhaseChange.
     */
    public static void updateMoonPhase(Context context, boolean forseUpdate) {
        if (context == null) {
            Log.d(TAG, "updateMoonPhase fail for context null");
            return;
        }
        Log.d(TAG, "start updateMoonPhase");
        if (forseUpdate) {
            notifyAllMoonPhaseChangeChecked(context, getCurrentMoonPhase());
        } else {
            notifyAllMoonPhaseChange(context, getCurrentMoonPhase());
        }
    }


    public static int getCurrentMoonPhase() {
        int[] lunar = LunarDateUtil.calLunar(Calendar.getInstance());
        Integer result = sLunarToMoonPhase.get(lunar[2]);
        return result == null ? DEFAULT_MOON_PHASE : result;
    }

}
