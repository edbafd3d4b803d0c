// Stand-in for the Filament renderer's Engine: no native code, no drawing.
// It creates the other objects, keeps its component managers, and keeps which renderers and swap
// chains are still alive.
package com.google.android.filament;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class Engine {
    private final TransformManager mTransformManager = new TransformManager();
    private final RenderableManager mRenderableManager = new RenderableManager();
    private final LightManager mLightManager = new LightManager();
    private final Set<Object> mAlive = Collections.newSetFromMap(new IdentityHashMap<>());

    private Engine() {
    }

    public static Engine create() {
        return new Engine();
    }

    /**
     * Destroys the engine. What the program did not destroy itself stays counted as alive, so
     * that a leak can be read back.
     */
    public void destroy() {
    }

    public void flushAndWait() {
    }

    public EntityManager getEntityManager() {
        return EntityManager.get();
    }

    public TransformManager getTransformManager() {
        return mTransformManager;
    }

    public RenderableManager getRenderableManager() {
        return mRenderableManager;
    }

    public LightManager getLightManager() {
        return mLightManager;
    }

    public Renderer createRenderer() {
        Renderer renderer = new Renderer(this);
        mAlive.add(renderer);
        return renderer;
    }

    public Scene createScene() {
        return new Scene();
    }

    public View createView() {
        return new View();
    }

    public Camera createCamera(int entity) {
        return new Camera(entity);
    }

    public SwapChain createSwapChain(Object surface) {
        SwapChain swapChain = new SwapChain();
        mAlive.add(swapChain);
        return swapChain;
    }

    /** Destroys every component the entity has here; the entity itself stays alive. */
    public void destroyEntity(int entity) {
        mRenderableManager.destroy(entity);
        mLightManager.destroy(entity);
        mTransformManager.destroy(entity);
    }

    public void destroyCameraComponent(int entity) {
    }

    public void destroyRenderer(Renderer renderer) {
        mAlive.remove(renderer);
    }

    public void destroyScene(Scene scene) {
    }

    public void destroyView(View view) {
    }

    public void destroySwapChain(SwapChain swapChain) {
        mAlive.remove(swapChain);
    }

    public void destroyMaterial(Material material) {
    }

    public void destroyMaterialInstance(MaterialInstance instance) {
    }

    public void destroyTexture(Texture texture) {
    }

    public void destroyVertexBuffer(VertexBuffer vertexBuffer) {
    }

    public void destroyIndexBuffer(IndexBuffer indexBuffer) {
    }

    public boolean isValidRenderer(Renderer renderer) {
        return mAlive.contains(renderer);
    }

    public boolean isValidSwapChain(SwapChain swapChain) {
        return mAlive.contains(swapChain);
    }
}
