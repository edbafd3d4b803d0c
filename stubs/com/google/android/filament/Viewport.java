// Stand-in for the Filament renderer's Viewport: no native code, no drawing.
package com.google.android.filament;

public class Viewport {
    public Viewport(int left, int bottom, int width, int height) {
    }
}
