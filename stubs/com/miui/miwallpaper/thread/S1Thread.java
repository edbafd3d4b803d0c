// Stand-in for a thread as the native thread hook reports it (see S1ThreadHooker); none is made
// here.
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
