// Stand-in for the Filament renderer's IndexBuffer: no native code, no drawing.
// It keeps its index count and type and a copy of the bytes set into it.
package com.google.android.filament;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IndexBuffer {
    private final int mIndexCount;
    private final Builder.IndexType mIndexType;
    private ByteBuffer mBytes;

    private IndexBuffer(int indexCount, Builder.IndexType indexType) {
        mIndexCount = indexCount;
        mIndexType = indexType;
    }

    public int getIndexCount() {
        return mIndexCount;
    }

    /** Copies the buffer's remaining bytes. */
    public void setBuffer(Engine engine, Buffer buffer) {
        ByteBuffer bytes = ((ByteBuffer) buffer).duplicate();
        mBytes = ByteBuffer.allocate(bytes.remaining()).put(bytes).flip();
    }

    public static class Builder {
        public enum IndexType {
            USHORT,
            UINT
        }

        private int mIndexCount;
        private IndexType mIndexType = IndexType.UINT;

        public Builder indexCount(int indexCount) {
            mIndexCount = indexCount;
            return this;
        }

        public Builder bufferType(IndexType indexType) {
            mIndexType = indexType;
            return this;
        }

        public IndexBuffer build(Engine engine) {
            if (mIndexCount <= 0) {
                throw new IllegalStateException("index buffer needs indices");
            }
            return engine.keep(new IndexBuffer(mIndexCount, mIndexType));
        }
    }
}
