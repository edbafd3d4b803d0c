// Stand-in for the Filament renderer's View: no native code, no drawing.
// It keeps its visible layers and what it is set to: the viewport, anti-aliasing and dithering
// (the callers' Kotlin property syntax needs their getters) and the options (each options object
// is kept as given and handed back by its getter).
package com.google.android.filament;

public class View {
    public enum QualityLevel {
        LOW,
        MEDIUM
    }

    public enum AntiAliasing {
        NONE
    }

    public enum Dithering {
        NONE
    }

    public static class RenderQuality {
        public QualityLevel hdrColorBuffer;
    }

    public static class DynamicResolutionOptions {
        public boolean enabled = false;
        public boolean homogeneousScaling = false;
        public float minScale = 0.5f;
        public float maxScale = 1.0f;
        public QualityLevel quality = QualityLevel.LOW;
    }

    public static class MultiSampleAntiAliasingOptions {
        public boolean enabled = false;
        public int sampleCount = 4;
    }

    private Viewport mViewport = new Viewport(0, 0, 0, 0);
    private int mVisibleLayers = 0x1;
    private AntiAliasing mAntiAliasing;
    private Dithering mDithering;
    private RenderQuality mRenderQuality = new RenderQuality();
    private DynamicResolutionOptions mDynamicResolution = new DynamicResolutionOptions();
    private MultiSampleAntiAliasingOptions mMultiSample = new MultiSampleAntiAliasingOptions();

    View() {
    }

    public void setScene(Scene scene) {
    }

    public void setCamera(Camera camera) {
    }

    public Viewport getViewport() {
        return mViewport;
    }

    public void setViewport(Viewport viewport) {
        mViewport = viewport;
    }

    /** Bits of select take the values' bits; the others are kept. Layer 0 alone is the default. */
    public void setVisibleLayers(int select, int values) {
        mVisibleLayers = ((mVisibleLayers & ~select) | (values & select)) & 0xff;
    }

    public int getVisibleLayers() {
        return mVisibleLayers;
    }

    public AntiAliasing getAntiAliasing() {
        return mAntiAliasing;
    }

    public void setAntiAliasing(AntiAliasing type) {
        mAntiAliasing = type;
    }

    public Dithering getDithering() {
        return mDithering;
    }

    public void setDithering(Dithering dithering) {
        mDithering = dithering;
    }

    public RenderQuality getRenderQuality() {
        return mRenderQuality;
    }

    public void setRenderQuality(RenderQuality renderQuality) {
        mRenderQuality = renderQuality;
    }

    public DynamicResolutionOptions getDynamicResolutionOptions() {
        return mDynamicResolution;
    }

    public void setDynamicResolutionOptions(DynamicResolutionOptions options) {
        mDynamicResolution = options;
    }

    public MultiSampleAntiAliasingOptions getMultiSampleAntiAliasingOptions() {
        return mMultiSample;
    }

    public void setMultiSampleAntiAliasingOptions(MultiSampleAntiAliasingOptions options) {
        mMultiSample = options;
    }

    public void setPostProcessingEnabled(boolean enabled) {
    }

    public void setShadowingEnabled(boolean enabled) {
    }

    public void setScreenSpaceRefractionEnabled(boolean enabled) {
    }

    public void setDepthBuffer16Bit(boolean enabled) {
    }
}
