/*
 * Tracks whether the application's configuration is in night mode and tells registered callbacks
 * when that flag flips. The first addCallback, or one made after the current application differs
 * from the stored one, reads the flag from the app's configuration and registers the configuration
 * listener. That listener then compares each new configuration's night bit with the stored flag.
 * It updates the flag and notifies every callback only when the bit differs.
 */
package com.miui.miwallpaper;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per process. It follows the application's configuration and tells every callback when the
 * night mode really changes.
 */
public class UIDarkModeHelper {

    private static final UIDarkModeHelper sInstance = new UIDarkModeHelper();

    /**
     * Copy-on-write, so a callback can add or remove callbacks while a notification loop is
     * running without breaking that loop.
     */
    private final List<CallBack> mCallBacks = new CopyOnWriteArrayList<>();
    /**
     * The application the configuration callback is registered with, once a callback was added.
     */
    private Application mApplication;
    private boolean mDarkMode;

    private final ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            boolean darkMode = isDarkMode(newConfig);
            // Changes that leave the night bit untouched, such as rotation, stop here.
            if (darkMode == mDarkMode) {
                return;
            }
            mDarkMode = darkMode;
            for (CallBack callBack : mCallBacks) {
                callBack.onDarkModeChanged(darkMode);
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    public static UIDarkModeHelper getInstance() {
        return sInstance;
    }

    /**
     * notifyNow calls callBack at once with the current night mode.
     */
    public void addCallback(CallBack callBack, boolean notifyNow) {
        Application application = ActivityThread.currentApplication();
        if (mApplication != application) {
            mApplication = application;
            // Seeded before registering, so the first change is compared against the real current
            // mode rather than the default false.
            mDarkMode = isDarkMode(application.getResources().getConfiguration());
            application.registerComponentCallbacks(mComponentCallbacks);
        }
        mCallBacks.add(callBack);
        if (notifyNow) {
            callBack.onDarkModeChanged(isDarkMode(application.getResources().getConfiguration()));
        }
    }

    public void removeCallback(CallBack callBack) {
        mCallBacks.remove(callBack);
    }

    private static boolean isDarkMode(Configuration configuration) {
        // For example, uiMode 0x21 masked with 0x30 gives 0x20, which equals UI_MODE_NIGHT_YES, so
        // this returns true.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public interface CallBack {
        void onDarkModeChanged(boolean darkMode);
    }
}
