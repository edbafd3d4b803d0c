// Stand-in for the wrapper over a native hook that reports the process's native threads to its
// listeners. The native library cannot load on the JVM, so nothing here reports.
package com.miui.miwallpaper.thread.bhook;

import com.miui.miwallpaper.thread.OnThreadCreateListener;

public class S1ThreadHooker {

    public static void addOnThreadCreateListener(OnThreadCreateListener listener) {
    }

    public static void unhookThread() {
    }
}
