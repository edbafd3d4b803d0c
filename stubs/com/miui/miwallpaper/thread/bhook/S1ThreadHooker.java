/*
 * Stand-in for the wrapper over a native hook that reports the process's native threads (their
 * creation, start, updates and buffer swaps) to its listeners. The native library cannot load on
 * the JVM, so nothing here reports: it only keeps the listeners until the hook is removed.
 */
package com.miui.miwallpaper.thread.bhook;

import com.miui.miwallpaper.thread.OnThreadCreateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class S1ThreadHooker {

    private static final List<OnThreadCreateListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addOnThreadCreateListener(OnThreadCreateListener listener) {
        sListeners.add(listener);
    }

    /**
     * Removes the hook: no listener hears of a thread after it.
     */
    public static void unhookThread() {
        sListeners.clear();
    }
}
