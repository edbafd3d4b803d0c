// Stand-in for the Filament renderer's Material: no native code, no drawing.
// It keeps the size of the payload it was built from and makes instances; the payload (a compiled
// material) is not read.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {
    private final Engine mEngine;
    private final int mPayloadSize;

    private Material(Engine engine, int payloadSize) {
        mEngine = engine;
        mPayloadSize = payloadSize;
    }

    public MaterialInstance createInstance() {
        return mEngine.keep(new MaterialInstance(this));
    }

    public static class Builder {
        private int mSize = -1;

        public Builder payload(Buffer buffer, int size) {
            if (size <= 0 || size > buffer.remaining()) {
                throw new IllegalArgumentException("payload size " + size + " of "
                        + buffer.remaining() + " bytes");
            }
            mSize = size;
            return this;
        }

        public Material build(Engine engine) {
            if (mSize < 0) {
                throw new IllegalStateException("no payload");
            }
            return engine.keep(new Material(engine, mSize));
        }
    }
}
