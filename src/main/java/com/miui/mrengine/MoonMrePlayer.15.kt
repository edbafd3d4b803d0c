package com.miui.mrengine

import android.content.Context
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Renderer
import com.google.android.filament.SwapChain
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.DisplayHelper
import com.google.android.filament.android.UiHelper
import com.xiaomi.filamentplayer.FilamentPlayer

class MoonMrePlayer : FilamentPlayer() {

    private lateinit var engine: Engine
    private var swapChain: SwapChain? = null

    private lateinit var displayHelper: DisplayHelper
    private lateinit var renderer: Renderer
    private lateinit var view: View
    private lateinit var camera: Camera

    private var realTimeFov: Double = 0.0

    private lateinit var mContext: Context
    private lateinit var mDisplayContext: Context

    // Reacts to surface changes by rebuilding the swap chain, attaching or detaching the
    // display helper, and updating the camera projection and viewport when the size changes.
    inner class SurfaceCallback : UiHelper.RendererCallback {
        override fun onNativeWindowChanged(surface: Surface) {
            if (swapChain != null) {
                // Only one swap chain is kept, so the previous surface's chain is released before
                // one is built for the new surface.
                engine.destroySwapChain(swapChain!!)
            }

            swapChain = engine.createSwapChain(surface)

            // Context.getDisplay exists only from API 30, so older releases fall back to the
            // window manager's default display.
            val display: Display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                 mDisplayContext.display!!
            } else {
                val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                 wm.defaultDisplay
            }
            displayHelper.attach(renderer, display)
        }

        override fun onDetachedFromSurface() {
            displayHelper.detach()
            if (swapChain != null) {
                engine.destroySwapChain(swapChain!!)
                // Wait until the engine has finished with the surface before returning, because
                // the caller may release the surface once this callback ends.
                engine.flushAndWait()
                swapChain = null
            }
        }

        override fun onResized(width: Int, height: Int) {
            // Multiplying by 1.0 forces floating-point division: 1080 by 1920 gives 0.5625 instead
            // of 0.
            val aspect = 1.0 * width / height
            camera.setProjection(realTimeFov, aspect.toDouble(), 0.3, 1000.0, Camera.Fov.VERTICAL)
            view.viewport = Viewport(0, 0, width, height)
        }
    }
}
