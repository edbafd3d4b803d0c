// Stand-in for the Filament renderer's Renderer: no native code, no drawing.
// It counts the frames it completed.
package com.google.android.filament;

public class Renderer {
    private final Engine mEngine;
    private long mFrameCount;

    Renderer(Engine engine) {
        mEngine = engine;
    }

    /** Lets the frame be drawn when the swap chain is still alive. */
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        return mEngine.isValidSwapChain(swapChain);
    }

    public void render(View view) {
    }

    public void endFrame() {
        mFrameCount++;
    }

    /** The frames completed by endFrame() so far. */
    public long getFrameCount() {
        return mFrameCount;
    }
}
