// Stand-in for the Filament renderer's TransformManager: no native code, no drawing.
// It keeps each transform component's local transform (column-major, 16 floats). An instance is
// the entity's own id; 0 means "none".
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class TransformManager {
    private final Map<Integer, float[]> mLocal = new HashMap<>();

    TransformManager() {
    }

    public int getInstance(int entity) {
        return mLocal.containsKey(entity) ? entity : 0;
    }

    public int create(int entity) {
        mLocal.putIfAbsent(entity, new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        return entity;
    }

    public void destroy(int entity) {
        mLocal.remove(entity);
    }

    public void setParent(int i, int newParent) {
    }

    public void setTransform(int i, float[] localTransform) {
        System.arraycopy(localTransform, 0, mLocal.get(i), 0, 16);
    }

    public float[] getTransform(int i, float[] outLocalTransform) {
        float[] out = outLocalTransform != null ? outLocalTransform : new float[16];
        System.arraycopy(mLocal.get(i), 0, out, 0, 16);
        return out;
    }
}
