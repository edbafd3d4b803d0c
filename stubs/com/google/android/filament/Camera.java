// Stand-in for the Filament renderer's Camera: no native code, no drawing.
// It keeps its field of view and its shift.
package com.google.android.filament;

public class Camera {
    public enum Fov {
        VERTICAL
    }

    private final int mEntity;
    private double mFovInDegrees;
    private final double[] mShift = {0, 0};

    Camera(int entity) {
        mEntity = entity;
    }

    public int getEntity() {
        return mEntity;
    }

    public void setProjection(double fovInDegrees, double aspect, double near, double far,
            Fov direction) {
        mFovInDegrees = fovInDegrees;
    }

    public double getFieldOfViewInDegrees(Fov direction) {
        return mFovInDegrees;
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ,
            double centerX, double centerY, double centerZ,
            double upX, double upY, double upZ) {
    }

    public void setShift(double xshift, double yshift) {
        mShift[0] = xshift;
        mShift[1] = yshift;
    }

    public double[] getShift() {
        return mShift.clone();
    }
}
