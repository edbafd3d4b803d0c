/*
 * Stand-in for a thread as the native thread hook reports it (see S1ThreadHooker): the hook's
 * library cannot load on the JVM. Only its id is kept.
 */
package com.miui.miwallpaper.thread;

public class S1Thread {

    private final long mId;

    public S1Thread(long id) {
        mId = id;
    }

    /**
     * The thread's id in the kernel (tid).
     */
    public long getId() {
        return mId;
    }
}
