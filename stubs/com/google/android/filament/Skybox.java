// Stand-in for the Filament renderer's Skybox: no native code, no drawing.
package com.google.android.filament;

public class Skybox {
    private Skybox() {
    }

    public void setLayerMask(int select, int values) {
    }

    public static class Builder {
        public Skybox build(Engine engine) {
            return new Skybox();
        }
    }
}
