// Stand-in for the Filament renderer's Engine: no native code, no drawing.
// It creates the other objects, keeps its component managers, and keeps which objects are still
// alive (isValid*), so that what was destroyed can be read back.
package com.google.android.filament;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class Engine {
    private final TransformManager mTransformManager = new TransformManager();
    private final RenderableManager mRenderableManager = new RenderableManager();
    private final LightManager mLightManager = new LightManager();
    private final Map<Integer, Camera> mCameras = new HashMap<>();
    private final Set<Object> mAlive = Collections.newSetFromMap(new IdentityHashMap<>());

    private Engine() {
    }

    public static Engine create() {
        return new Engine();
    }

    /** Destroys the engine and, with it, every object it still holds. */
    public void destroy() {
        mAlive.clear();
        mCameras.clear();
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
        return keep(new Renderer(this));
    }

    public Scene createScene() {
        return keep(new Scene());
    }

    public View createView() {
        return keep(new View());
    }

    public Camera createCamera(int entity) {
        Camera camera = new Camera(entity);
        mCameras.put(entity, camera);
        return camera;
    }

    public SwapChain createSwapChain(Object surface) {
        return keep(new SwapChain(surface));
    }

    /** Destroys every component the entity has here; the entity itself stays alive. */
    public void destroyEntity(int entity) {
        mRenderableManager.destroy(entity);
        mLightManager.destroy(entity);
        mTransformManager.destroy(entity);
        mCameras.remove(entity);
    }

    public void destroyCameraComponent(int entity) {
        mCameras.remove(entity);
    }

    public void destroyRenderer(Renderer renderer) {
        mAlive.remove(renderer);
    }

    public void destroyScene(Scene scene) {
        mAlive.remove(scene);
    }

    public void destroyView(View view) {
        mAlive.remove(view);
    }

    public void destroySwapChain(SwapChain swapChain) {
        mAlive.remove(swapChain);
    }

    public void destroyMaterial(Material material) {
        mAlive.remove(material);
    }

    public void destroyMaterialInstance(MaterialInstance instance) {
        mAlive.remove(instance);
    }

    public void destroyTexture(Texture texture) {
        mAlive.remove(texture);
    }

    public void destroyVertexBuffer(VertexBuffer vertexBuffer) {
        mAlive.remove(vertexBuffer);
    }

    public void destroyIndexBuffer(IndexBuffer indexBuffer) {
        mAlive.remove(indexBuffer);
    }

    public boolean isValidRenderer(Renderer renderer) {
        return mAlive.contains(renderer);
    }

    public boolean isValidSwapChain(SwapChain swapChain) {
        return mAlive.contains(swapChain);
    }

    <T> T keep(T object) {
        mAlive.add(object);
        return object;
    }
}
