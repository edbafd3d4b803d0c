// Stand-in for the Filament renderer's Viewport: no native code, no drawing.
// It keeps the rectangle a view is drawn into, in pixels from the bottom left.
package com.google.android.filament;

public class Viewport {
    public int left;
    public int bottom;
    public int width;
    public int height;

    public Viewport(int left, int bottom, int width, int height) {
        this.left = left;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
    }
}
