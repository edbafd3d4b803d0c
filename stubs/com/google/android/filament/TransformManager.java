// Stand-in for the Filament renderer's TransformManager: no native code, no drawing.
// It keeps each transform component's local transform (column-major, 16 floats) and parent, and
// composes world transforms from them. An instance is the entity's own id; 0 means "none".
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class TransformManager {
    private static final class Node {
        int parent;
        final float[] local = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private final Map<Integer, Node> mNodes = new HashMap<>();

    TransformManager() {
    }

    public boolean hasComponent(int entity) {
        return mNodes.containsKey(entity);
    }

    public int getInstance(int entity) {
        return mNodes.containsKey(entity) ? entity : 0;
    }

    public int create(int entity) {
        mNodes.putIfAbsent(entity, new Node());
        return entity;
    }

    /** Removes the component; its children become roots. */
    public void destroy(int entity) {
        if (mNodes.remove(entity) == null) {
            return;
        }
        for (Node node : mNodes.values()) {
            if (node.parent == entity) {
                node.parent = 0;
            }
        }
    }

    /** newParent is an instance, or 0 to make i a root. */
    public void setParent(int i, int newParent) {
        if (newParent != 0) {
            node(newParent);
        }
        node(i).parent = newParent;
    }

    /** The parent's entity, or 0 for a root. */
    public int getParent(int i) {
        return node(i).parent;
    }

    public void setTransform(int i, float[] localTransform) {
        System.arraycopy(localTransform, 0, node(i).local, 0, 16);
    }

    public float[] getTransform(int i, float[] outLocalTransform) {
        float[] out = outLocalTransform != null ? outLocalTransform : new float[16];
        System.arraycopy(node(i).local, 0, out, 0, 16);
        return out;
    }

    /** The parents' transforms applied after the local one: parent * local, column-major. */
    public float[] getWorldTransform(int i, float[] outWorldTransform) {
        float[] world = node(i).local.clone();
        for (int p = node(i).parent; p != 0; p = node(p).parent) {
            world = multiply(node(p).local, world);
        }
        float[] out = outWorldTransform != null ? outWorldTransform : new float[16];
        System.arraycopy(world, 0, out, 0, 16);
        return out;
    }

    private Node node(int i) {
        Node node = mNodes.get(i);
        if (node == null) {
            throw new IllegalArgumentException("no transform component: " + i);
        }
        return node;
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        return r;
    }
}
