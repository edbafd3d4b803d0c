// Stand-in for the Filament renderer's Skybox: no native code, no drawing.
// It keeps its layer mask.
package com.google.android.filament;

public class Skybox {
    private int mLayerMask = 0x1;

    private Skybox() {
    }

    public void setLayerMask(int select, int values) {
        mLayerMask = ((mLayerMask & ~select) | (values & select)) & 0xff;
    }

    public static class Builder {
        public Skybox build(Engine engine) {
            return new Skybox();
        }
    }
}
