// Stand-in for the Filament renderer's Material: no native code, no drawing.
// It makes instances; the payload (a compiled material) is not read.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {
    private Material() {
    }

    public MaterialInstance createInstance() {
        return new MaterialInstance();
    }

    public static class Builder {
        public Builder payload(Buffer buffer, int size) {
            return this;
        }

        public Material build(Engine engine) {
            return new Material();
        }
    }
}
