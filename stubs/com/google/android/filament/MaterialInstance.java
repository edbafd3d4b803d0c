// Stand-in for the Filament renderer's MaterialInstance: no native code, no drawing.
// It keeps every parameter set on it by name: the floats, or the texture and its sampler.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    private final Material mMaterial;
    private final Map<String, float[]> mFloats = new HashMap<>();
    private final Map<String, Texture> mTextures = new HashMap<>();
    private final Map<String, TextureSampler> mSamplers = new HashMap<>();

    MaterialInstance(Material material) {
        mMaterial = material;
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
        mTextures.put(name, texture);
        mSamplers.put(name, sampler);
    }

    /** The floats last set under that name, or null. */
    public float[] getFloats(String name) {
        float[] value = mFloats.get(name);
        return value != null ? value.clone() : null;
    }
}
