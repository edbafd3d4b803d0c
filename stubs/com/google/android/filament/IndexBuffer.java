// Stand-in for the Filament renderer's IndexBuffer: no native code, no drawing.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    private IndexBuffer() {
    }

    /**
     * Empty in this stub, whereas Filament's setBuffer uploads the index data.
     */
    public void setBuffer(Engine engine, Buffer buffer) {
    }

    public static class Builder {
        public enum IndexType {
            USHORT,
            UINT
        }

        public Builder indexCount(int indexCount) {
            return this;
        }

        public Builder bufferType(IndexType indexType) {
            return this;
        }

        public IndexBuffer build(Engine engine) {
            return new IndexBuffer();
        }
    }
}
