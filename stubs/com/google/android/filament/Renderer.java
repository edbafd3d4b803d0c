// Stand-in for the Filament renderer's Renderer: no native code, no drawing.
// It keeps the frame protocol (beginFrame, render, endFrame) and counts the frames it completed.
package com.google.android.filament;

public class Renderer {
    private final Engine mEngine;
    private boolean mInFrame;
    private long mFrameCount;

    Renderer(Engine engine) {
        mEngine = engine;
    }

    /** Needs a live swap chain; then always lets the frame be drawn. */
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        if (swapChain == null) {
            throw new NullPointerException("swapChain");
        }
        if (!mEngine.isValidSwapChain(swapChain)) {
            throw new IllegalStateException("swap chain already destroyed");
        }
        mInFrame = true;
        return true;
    }

    public void render(View view) {
        if (!mInFrame) {
            throw new IllegalStateException("render() outside beginFrame()/endFrame()");
        }
    }

    public void endFrame() {
        if (!mInFrame) {
            throw new IllegalStateException("endFrame() without beginFrame()");
        }
        mInFrame = false;
        mFrameCount++;
    }

    /** The frames completed by endFrame() so far. */
    public long getFrameCount() {
        return mFrameCount;
    }
}
