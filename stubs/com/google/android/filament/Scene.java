// Stand-in for the Filament renderer's Scene: no native code, no drawing.
// It keeps the entities added to it (each once) and its skybox.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

public class Scene {
    private final Set<Integer> mEntities = new LinkedHashSet<>();
    private Skybox mSkybox;

    Scene() {
    }

    public Skybox getSkybox() {
        return mSkybox;
    }

    public void setSkybox(Skybox skybox) {
        mSkybox = skybox;
    }

    public void addEntity(int entity) {
        mEntities.add(entity);
    }

    public boolean hasEntity(int entity) {
        return mEntities.contains(entity);
    }
}
