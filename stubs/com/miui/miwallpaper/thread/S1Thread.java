/*
 * Stand-in for a thread as the native thread hook reports it (see S1ThreadHooker): the hook's
 * library cannot load on the JVM, so none is ever made here. Only its id is kept.
 */
package com.miui.miwallpaper.thread;

public class S1Thread {

    private long mId;

    /**
     * The thread's id in the kernel (tid).
     */
    public long getId() {
        return mId;
    }
}
