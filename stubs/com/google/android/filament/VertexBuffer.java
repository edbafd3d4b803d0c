// Stand-in for the Filament renderer's VertexBuffer: no native code, no drawing.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    /**
     * These enums have fewer values than Filament's.
     */
    public enum VertexAttribute {
        POSITION,
        TANGENTS,
        COLOR,
        UV0,
        UV1
    }

    public enum AttributeType {
        FLOAT2,
        FLOAT3,
        HALF2,
        HALF4,
        SHORT2,
        SHORT4,
        UBYTE4
    }

    private VertexBuffer() {
    }

    /**
     * Empty in this stub, whereas Filament's setBufferAt uploads the data.
     */
    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
    }

    public static class Builder {
        public Builder bufferCount(int bufferCount) {
            return this;
        }

        public Builder vertexCount(int vertexCount) {
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex,
                AttributeType attributeType, int byteOffset, int byteStride) {
            return this;
        }

        public Builder normalized(VertexAttribute attribute) {
            return this;
        }

        public VertexBuffer build(Engine engine) {
            return new VertexBuffer();
        }
    }
}
