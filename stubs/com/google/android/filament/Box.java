// Stand-in for the Filament renderer's Box: no native code, no drawing.
// It keeps an axis-aligned box as a center and half extents.
package com.google.android.filament;

public class Box {
    private final float[] mCenter = new float[3];
    private final float[] mHalfExtent = new float[3];

    public Box(float centerX, float centerY, float centerZ,
            float halfExtentX, float halfExtentY, float halfExtentZ) {
        mCenter[0] = centerX;
        mCenter[1] = centerY;
        mCenter[2] = centerZ;
        mHalfExtent[0] = halfExtentX;
        mHalfExtent[1] = halfExtentY;
        mHalfExtent[2] = halfExtentZ;
    }
}
