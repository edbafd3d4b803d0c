// Stand-in for the Filament renderer's SwapChain: no native code, no drawing.
package com.google.android.filament;

public class SwapChain {
    SwapChain() {
    }
}
