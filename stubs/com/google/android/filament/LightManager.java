// Stand-in for the Filament renderer's LightManager: no native code, no drawing.
// It keeps each light's type, color, direction and shadow flag. An instance is the entity's own
// id; 0 means "none". Building a light also gives its entity a transform component if it has none.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class LightManager {
    public enum Type {
        DIRECTIONAL
    }

    private static final class Light {
        Type type;
        final float[] color = {1, 1, 1};
        final float[] direction = {0, -1, 0};
        boolean castShadows;
    }

    private final Map<Integer, Light> mLights = new HashMap<>();

    LightManager() {
    }

    public int getInstance(int entity) {
        return mLights.containsKey(entity) ? entity : 0;
    }

    void destroy(int entity) {
        mLights.remove(entity);
    }

    public void setDirection(int i, float x, float y, float z) {
        float[] d = light(i).direction;
        d[0] = x;
        d[1] = y;
        d[2] = z;
    }

    public float[] getDirection(int i, float[] out) {
        return copy(light(i).direction, out);
    }

    private Light light(int i) {
        Light light = mLights.get(i);
        if (light == null) {
            throw new IllegalArgumentException("no light component: " + i);
        }
        return light;
    }

    private static float[] copy(float[] value, float[] out) {
        float[] result = out != null ? out : new float[3];
        System.arraycopy(value, 0, result, 0, 3);
        return result;
    }

    public static class Builder {
        private final Light mLight = new Light();

        public Builder(Type type) {
            mLight.type = type;
        }

        public Builder color(float linearR, float linearG, float linearB) {
            mLight.color[0] = linearR;
            mLight.color[1] = linearG;
            mLight.color[2] = linearB;
            return this;
        }

        public Builder direction(float x, float y, float z) {
            mLight.direction[0] = x;
            mLight.direction[1] = y;
            mLight.direction[2] = z;
            return this;
        }

        public Builder castShadows(boolean enable) {
            mLight.castShadows = enable;
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getLightManager().mLights.put(entity, mLight);
            engine.getTransformManager().create(entity);
        }
    }
}
