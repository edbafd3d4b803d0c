// Stand-in for the Filament renderer's MaterialInstance: no native code, no drawing.
// It keeps the float parameters set on it by name.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    private final Map<String, float[]> mFloats = new HashMap<>();

    MaterialInstance() {
    }

    public void setParameter(String name, float x) {
        mFloats.put(name, new float[] {x});
    }

    public void setParameter(String name, float x, float y, float z) {
        mFloats.put(name, new float[] {x, y, z});
    }

    public void setParameter(String name, float x, float y, float z, float w) {
        mFloats.put(name, new float[] {x, y, z, w});
    }

    public void setParameter(String name, Texture texture, TextureSampler sampler) {
    }

    /** The floats last set under that name, or null. */
    public float[] getFloats(String name) {
        float[] value = mFloats.get(name);
        return value != null ? value.clone() : null;
    }
}
