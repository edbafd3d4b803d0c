// Stand-in for the Filament renderer's Box: no native code, no drawing.
package com.google.android.filament;

public class Box {
    public Box(float centerX, float centerY, float centerZ,
            float halfExtentX, float halfExtentY, float halfExtentZ) {
    }
}
