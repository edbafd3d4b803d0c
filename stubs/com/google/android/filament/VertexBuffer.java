// Stand-in for the Filament renderer's VertexBuffer: no native code, no drawing.
// It keeps its vertex count, its attributes and a copy of the bytes set into each buffer.
package com.google.android.filament;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class VertexBuffer {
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

    private final int mVertexCount;
    private final Map<VertexAttribute, AttributeType> mAttributes;
    private final Set<VertexAttribute> mNormalized;
    private final ByteBuffer[] mBuffers;

    private VertexBuffer(Builder builder) {
        mVertexCount = builder.mVertexCount;
        mAttributes = builder.mAttributes;
        mNormalized = builder.mNormalized;
        mBuffers = new ByteBuffer[builder.mBufferCount];
    }

    public int getVertexCount() {
        return mVertexCount;
    }

    /** Copies the buffer's remaining bytes. */
    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        ByteBuffer bytes = ((ByteBuffer) buffer).duplicate();
        mBuffers[bufferIndex] = ByteBuffer.allocate(bytes.remaining()).put(bytes).flip();
    }

    public static class Builder {
        private int mBufferCount = 1;
        private int mVertexCount;
        private final Map<VertexAttribute, AttributeType> mAttributes =
                new EnumMap<>(VertexAttribute.class);
        private final Set<VertexAttribute> mNormalized = EnumSet.noneOf(VertexAttribute.class);

        public Builder bufferCount(int bufferCount) {
            mBufferCount = bufferCount;
            return this;
        }

        public Builder vertexCount(int vertexCount) {
            mVertexCount = vertexCount;
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex,
                AttributeType attributeType, int byteOffset, int byteStride) {
            if (bufferIndex < 0 || bufferIndex >= mBufferCount) {
                throw new IllegalArgumentException("buffer index " + bufferIndex);
            }
            mAttributes.put(attribute, attributeType);
            return this;
        }

        public Builder normalized(VertexAttribute attribute) {
            mNormalized.add(attribute);
            return this;
        }

        public VertexBuffer build(Engine engine) {
            if (mVertexCount <= 0 || !mAttributes.containsKey(VertexAttribute.POSITION)) {
                throw new IllegalStateException("vertex buffer needs vertices and positions");
            }
            return engine.keep(new VertexBuffer(this));
        }
    }
}
