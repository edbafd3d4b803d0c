// Stand-in for the Filament renderer's RenderableManager: no native code, no drawing.
// It keeps each renderable's layer mask, bounding box and primitives (their buffers and material). An instance is the entity's own id; 0 means "none". Building a renderable also gives
// its entity a transform component if it has none.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class RenderableManager {
    public enum PrimitiveType {
        TRIANGLES
    }

    private static final class Primitive {
        VertexBuffer vertexBuffer;
        IndexBuffer indexBuffer;
        MaterialInstance material;
    }

    private static final class Renderable {
        int layerMask = 0x1;
        Box boundingBox;
        Primitive[] primitives;
    }

    private final Map<Integer, Renderable> mRenderables = new HashMap<>();

    RenderableManager() {
    }

    public int getInstance(int entity) {
        return mRenderables.containsKey(entity) ? entity : 0;
    }

    void destroy(int entity) {
        mRenderables.remove(entity);
    }

    /** Bits of select take the values' bits; the others are kept. */
    public void setLayerMask(int i, int select, int values) {
        Renderable r = renderable(i);
        r.layerMask = ((r.layerMask & ~select) | (values & select)) & 0xff;
    }

    public int getPrimitiveCount(int i) {
        return renderable(i).primitives.length;
    }

    public MaterialInstance getMaterialInstanceAt(int i, int primitiveIndex) {
        return renderable(i).primitives[primitiveIndex].material;
    }

    private Renderable renderable(int i) {
        Renderable r = mRenderables.get(i);
        if (r == null) {
            throw new IllegalArgumentException("no renderable component: " + i);
        }
        return r;
    }

    public static class Builder {
        private final Renderable mRenderable = new Renderable();

        public Builder(int count) {
            mRenderable.primitives = new Primitive[count];
            for (int i = 0; i < count; i++) {
                mRenderable.primitives[i] = new Primitive();
            }
        }

        public Builder boundingBox(Box aabb) {
            mRenderable.boundingBox = aabb;
            return this;
        }

        public Builder culling(boolean enabled) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices,
                IndexBuffer indices, int offset, int count) {
            Primitive p = mRenderable.primitives[index];
            p.vertexBuffer = vertices;
            p.indexBuffer = indices;
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            mRenderable.primitives[index].material = material;
            return this;
        }

        public void build(Engine engine, int entity) {
            for (Primitive p : mRenderable.primitives) {
                if (p.vertexBuffer == null || p.indexBuffer == null) {
                    throw new IllegalStateException("primitive without geometry");
                }
            }
            engine.getRenderableManager().mRenderables.put(entity, mRenderable);
            engine.getTransformManager().create(entity);
        }
    }
}
