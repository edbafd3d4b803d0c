// Stand-in for the Filament renderer's SwapChain: no native code, no drawing.
// It keeps the native window (the Surface) it was created for.
package com.google.android.filament;

public class SwapChain {
    private final Object mSurface;

    SwapChain(Object surface) {
        mSurface = surface;
    }
}
