// Stand-in for the Filament renderer's Texture: no native code, no drawing.
// It keeps its size and number of mip levels; no pixels.
package com.google.android.filament;

public class Texture {
    private final int mWidth;
    private final int mHeight;
    private final int mLevels;

    private Texture(int width, int height, int levels) {
        mWidth = width;
        mHeight = height;
        mLevels = levels;
    }

    public static class Builder {
        private int mWidth = 1;
        private int mHeight = 1;
        private int mLevels = 1;

        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        public Builder levels(int levels) {
            mLevels = levels;
            return this;
        }

        public Texture build(Engine engine) {
            if (mWidth <= 0 || mHeight <= 0 || mLevels <= 0) {
                throw new IllegalArgumentException("texture " + mWidth + "x" + mHeight
                        + ", " + mLevels + " levels");
            }
            return engine.keep(new Texture(mWidth, mHeight, mLevels));
        }
    }
}
