// Stand-in for the Filament renderer's TransformManager: no native code, no drawing.
// It keeps each transform component's local transform (column-major, 16 floats) and parent. An
// instance is the entity's own id; 0 means "none".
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

    public void setTransform(int i, float[] localTransform) {
        System.arraycopy(localTransform, 0, node(i).local, 0, 16);
    }

    public float[] getTransform(int i, float[] outLocalTransform) {
        float[] out = outLocalTransform != null ? outLocalTransform : new float[16];
        System.arraycopy(node(i).local, 0, out, 0, 16);
        return out;
    }

    private Node node(int i) {
        Node node = mNodes.get(i);
        if (node == null) {
            throw new IllegalArgumentException("no transform component: " + i);
        }
        return node;
    }
}
