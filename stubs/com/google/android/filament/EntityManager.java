// Stand-in for the Filament renderer's EntityManager: no native code, no drawing.
// It hands out entity ids (from 1; 0 is never an entity).
package com.google.android.filament;

public class EntityManager {
    private static final EntityManager sInstance = new EntityManager();

    private int mNext = 1;

    private EntityManager() {
    }

    public static EntityManager get() {
        return sInstance;
    }

    public synchronized int create() {
        return mNext++;
    }

    public void destroy(int entity) {
    }
}
