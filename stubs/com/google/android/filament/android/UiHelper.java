// Stand-in for the Filament renderer's UiHelper: no native code, no drawing.
// It reports a SurfaceHolder's callbacks to its RendererCallback (a created surface, its size, its
// destruction) and gives the holder the desired size as its fixed size.
package com.google.android.filament.android;

import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class UiHelper {
    public enum ContextErrorPolicy {
        DONT_CHECK
    }

    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);

        void onDetachedFromSurface();

        void onResized(int width, int height);
    }

    private final SurfaceHolder.Callback mHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurface = holder.getSurface();
            if (mRenderCallback != null) {
                mRenderCallback.onNativeWindowChanged(mSurface);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mRenderCallback != null) {
                mRenderCallback.onResized(width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            detachSurface();
        }
    };

    private RendererCallback mRenderCallback;
    private SurfaceHolder mHolder;
    private Surface mSurface;
    private int mDesiredWidth;
    private int mDesiredHeight;

    public UiHelper(ContextErrorPolicy policy) {
    }

    public void setRenderCallback(RendererCallback renderCallback) {
        mRenderCallback = renderCallback;
    }

    /**
     * Follows the holder from now on. A surface the holder already has (valid, with a non-empty
     * frame) is reported at once, with its size, as if it had just been created.
     */
    public void attachTo(SurfaceHolder holder) {
        mHolder = holder;
        if (mDesiredWidth > 0 && mDesiredHeight > 0) {
            holder.setFixedSize(mDesiredWidth, mDesiredHeight);
        }
        holder.addCallback(mHolderCallback);
        Surface surface = holder.getSurface();
        Rect frame = holder.getSurfaceFrame();
        if (surface != null && surface.isValid() && frame != null && !frame.isEmpty()) {
            mHolderCallback.surfaceCreated(holder);
            mHolderCallback.surfaceChanged(holder, 0, frame.width(), frame.height());
        }
    }

    /** Stops following the holder, reporting the surface as gone if there was one. */
    public void detach() {
        detachSurface();
        if (mHolder != null) {
            mHolder.removeCallback(mHolderCallback);
            mHolder = null;
        }
    }

    public boolean isReadyToRender() {
        return mSurface != null;
    }

    /** Kept, and given to the holder as its fixed size. */
    public void setDesiredSize(int width, int height) {
        mDesiredWidth = width;
        mDesiredHeight = height;
        if (mHolder != null) {
            mHolder.setFixedSize(width, height);
        }
    }

    public int getDesiredWidth() {
        return mDesiredWidth;
    }

    public int getDesiredHeight() {
        return mDesiredHeight;
    }

    private void detachSurface() {
        if (mSurface != null) {
            mSurface = null;
            if (mRenderCallback != null) {
                mRenderCallback.onDetachedFromSurface();
            }
        }
    }
}
