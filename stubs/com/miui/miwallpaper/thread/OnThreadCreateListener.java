// Stand-in for the listener interface of the native thread hook (see S1ThreadHooker): the four
// events it reports about the process's native threads.
package com.miui.miwallpaper.thread;

public interface OnThreadCreateListener {

    void onThreadCreate(S1Thread thread);

    void onThreadStart(S1Thread thread);

    void onThreadUpdate(S1Thread thread);

    void onThreadSwapBuffers(S1Thread thread);
}
