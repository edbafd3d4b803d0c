// Stand-in for the Filament renderer's Camera: no native code, no drawing.
// It keeps its projection (field of view, aspect, near, far), its look-at (eye, target, up) and its
// shift.
package com.google.android.filament;

public class Camera {
    public enum Fov {
        VERTICAL,
        HORIZONTAL
    }

    private final int mEntity;
    private double mFovInDegrees = 90;
    private Fov mFovDirection = Fov.VERTICAL;
    private double mAspect = 1;
    private double mNear = 0.1;
    private double mFar = 100;
    private final double[] mEye = {0, 0, 0};
    private final double[] mTarget = {0, 0, -1};
    private final double[] mUp = {0, 1, 0};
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
        mFovDirection = direction;
        mAspect = aspect;
        mNear = near;
        mFar = far;
    }

    /** The field of view in that direction, whichever direction it was given in. */
    public double getFieldOfViewInDegrees(Fov direction) {
        if (direction == mFovDirection) {
            return mFovInDegrees;
        }
        double ratio = direction == Fov.HORIZONTAL ? mAspect : 1 / mAspect;
        return Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(mFovInDegrees) / 2) * ratio));
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ,
            double centerX, double centerY, double centerZ,
            double upX, double upY, double upZ) {
        set(mEye, eyeX, eyeY, eyeZ);
        set(mTarget, centerX, centerY, centerZ);
        set(mUp, upX, upY, upZ);
    }

    public void setShift(double xshift, double yshift) {
        mShift[0] = xshift;
        mShift[1] = yshift;
    }

    public double[] getShift() {
        return mShift.clone();
    }

    private static void set(double[] v, double x, double y, double z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }
}
