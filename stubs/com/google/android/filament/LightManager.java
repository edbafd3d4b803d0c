// Stand-in for the Filament renderer's LightManager: no native code, no drawing.
// It keeps each light's direction. An instance is the entity's own id; 0 means "none". Building a
// light also gives its entity a transform component if it has none.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class LightManager {
    public enum Type {
        DIRECTIONAL
    }

    private final Map<Integer, float[]> mDirections = new HashMap<>();

    LightManager() {
    }

    public int getInstance(int entity) {
        return mDirections.containsKey(entity) ? entity : 0;
    }

    void destroy(int entity) {
        mDirections.remove(entity);
    }

    public void setDirection(int i, float x, float y, float z) {
        float[] d = mDirections.get(i);
        d[0] = x;
        d[1] = y;
        d[2] = z;
    }

    public float[] getDirection(int i, float[] out) {
        float[] result = out != null ? out : new float[3];
        System.arraycopy(mDirections.get(i), 0, result, 0, 3);
        return result;
    }

    public static class Builder {
        private final float[] mDirection = {0, -1, 0};

        public Builder(Type type) {
        }

        public Builder color(float linearR, float linearG, float linearB) {
            return this;
        }

        public Builder direction(float x, float y, float z) {
            mDirection[0] = x;
            mDirection[1] = y;
            mDirection[2] = z;
            return this;
        }

        public Builder castShadows(boolean enable) {
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getLightManager().mDirections.put(entity, mDirection);
            engine.getTransformManager().create(entity);
        }
    }
}
