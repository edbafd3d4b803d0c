// Stand-in for the Filament renderer's EntityManager: no native code, no drawing.
// It hands out entity ids (from 1; 0 is never an entity) and keeps which ones are alive.
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

public class EntityManager {
    private static final EntityManager sInstance = new EntityManager();

    private final Set<Integer> mAlive = new HashSet<>();
    private int mNext = 1;

    private EntityManager() {
    }

    public static EntityManager get() {
        return sInstance;
    }

    public synchronized int create() {
        int entity = mNext++;
        mAlive.add(entity);
        return entity;
    }

    public synchronized void destroy(int entity) {
        mAlive.remove(entity);
    }
}
