// Stand-in for the Filament renderer's TextureSampler: no native code, no drawing.
// It keeps its filters, wrap modes and anisotropy.
package com.google.android.filament;

public class TextureSampler {
    /**
     * These enums have one value each here, while Filament's list more filters and wrap modes.
     */
    public enum MagFilter {
        LINEAR
    }

    public enum MinFilter {
        LINEAR_MIPMAP_LINEAR
    }

    public enum WrapMode {
        REPEAT
    }

    private MagFilter mMagFilter = MagFilter.LINEAR;
    private MinFilter mMinFilter = MinFilter.LINEAR_MIPMAP_LINEAR;
    /**
     * Only the S and R wrap modes exist here; Filament's sampler also has a T mode.
     */
    private WrapMode mWrapModeS = WrapMode.REPEAT;
    private WrapMode mWrapModeR = WrapMode.REPEAT;
    private float mAnisotropy = 1.0f;

    public TextureSampler() {
    }

    public MagFilter getMagFilter() {
        return mMagFilter;
    }

    public void setMagFilter(MagFilter filter) {
        mMagFilter = filter;
    }

    public MinFilter getMinFilter() {
        return mMinFilter;
    }

    public void setMinFilter(MinFilter filter) {
        mMinFilter = filter;
    }

    public WrapMode getWrapModeS() {
        return mWrapModeS;
    }

    public void setWrapModeS(WrapMode mode) {
        mWrapModeS = mode;
    }

    public WrapMode getWrapModeR() {
        return mWrapModeR;
    }

    public void setWrapModeR(WrapMode mode) {
        mWrapModeR = mode;
    }

    public float getAnisotropy() {
        return mAnisotropy;
    }

    public void setAnisotropy(float anisotropy) {
        mAnisotropy = anisotropy;
    }
}
