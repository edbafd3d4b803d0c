// Stand-in for the Filament renderer's RenderableManager: no native code, no drawing.
// It keeps which entities have a renderable. An instance is the entity's own id; 0 means "none".
// Building a renderable also gives its entity a transform component if it has none.
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

public class RenderableManager {
    public enum PrimitiveType {
        TRIANGLES
    }

    private final Set<Integer> mRenderables = new HashSet<>();

    RenderableManager() {
    }

    public int getInstance(int entity) {
        return mRenderables.contains(entity) ? entity : 0;
    }

    void destroy(int entity) {
        mRenderables.remove(entity);
    }

    public void setLayerMask(int i, int select, int values) {
    }

    public static class Builder {
        public Builder(int count) {
        }

        public Builder boundingBox(Box aabb) {
            return this;
        }

        public Builder culling(boolean enabled) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices,
                IndexBuffer indices, int offset, int count) {
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getRenderableManager().mRenderables.add(entity);
            engine.getTransformManager().create(entity);
        }
    }
}
