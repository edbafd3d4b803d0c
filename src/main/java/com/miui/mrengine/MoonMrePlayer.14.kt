package com.miui.mrengine

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.Choreographer
import androidx.annotation.RequiresApi
import com.google.android.filament.Renderer
import com.google.android.filament.SwapChain
import com.google.android.filament.View
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.Float3
import com.xiaomi.filamentplayer.FilamentPlayer

@SuppressLint("StaticFieldLeak")
class MoonMrePlayer : FilamentPlayer() {
    internal var isLockAutoRunning = false
    internal var isPartMoving = false

    internal lateinit var choreographer: Choreographer
    internal val frameScheduler = FrameCallback()
    private var swapChain: SwapChain? = null
    private lateinit var view: View
    private lateinit var renderer: Renderer
    private lateinit var uiHelper: UiHelper
    private lateinit var mContext: Context
    private var refresh = 0

    override fun lowMemory() {

        Log.d(TAG, "MoonMrePlayer Receiver low memory")

        isLowMemory = true

        // Each options object is read, changed and assigned back because the change only reaches
        // the view on assignment.
        val multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions
        multiSampleAntiAliasingOptions.enabled = false
        multiSampleAntiAliasingOptions.sampleCount = 2
        view.multiSampleAntiAliasingOptions = multiSampleAntiAliasingOptions

        var renderQuality = view.renderQuality
        renderQuality.hdrColorBuffer = View.QualityLevel.LOW
        view.renderQuality = renderQuality

        // Dynamic resolution renders at 30% to 70% of full size to cut GPU load while memory is
        // low.
        var dynamicOptions = view.dynamicResolutionOptions
        dynamicOptions.enabled = true
        dynamicOptions.minScale = 0.3f
        dynamicOptions.maxScale = 0.7f
        dynamicOptions.homogeneousScaling = true
        dynamicOptions.quality = View.QualityLevel.LOW
        view.dynamicResolutionOptions = dynamicOptions


    }

    /**
     * The flag is cleared before the memory check, so if the system is still low on memory the
     * reduced settings stay in place until lowMemory() sets the flag again.
     */
    private fun checkAndExitLowMemory() {
        if (!isLowMemory) return
        isLowMemory = false
        var am = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)
        if (!memoryInfo.lowMemory) {
            Log.d(TAG, "MoonMrePlayer Exit Low Memory")
            val multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions
            multiSampleAntiAliasingOptions.enabled = true
            multiSampleAntiAliasingOptions.sampleCount = 2
            view.multiSampleAntiAliasingOptions = multiSampleAntiAliasingOptions

            var renderQuality = view.renderQuality
            renderQuality.hdrColorBuffer = View.QualityLevel.MEDIUM
            view.renderQuality = renderQuality

            var dynamicOptions = view.dynamicResolutionOptions
            dynamicOptions.enabled = false
            dynamicOptions.minScale = 0.5f
            dynamicOptions.maxScale = 1.0f
            dynamicOptions.homogeneousScaling = false
            dynamicOptions.quality = View.QualityLevel.MEDIUM
            view.dynamicResolutionOptions = dynamicOptions
        }
    }

    internal fun switchLowLoadMode(lowloadmode: Boolean) {
        // Low load mode turns MSAA off. Leaving it restores MSAA at 2 samples.
        this.lowLoadMode = lowloadmode
        val multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions
        multiSampleAntiAliasingOptions.enabled = !lowLoadMode
        multiSampleAntiAliasingOptions.sampleCount = 2
        view.multiSampleAntiAliasingOptions = multiSampleAntiAliasingOptions

    }

    /**
     * totalTime must be nonzero; with float division a zero gives a non-finite result instead of
     * an exception.
     */
    private fun quadOut(currentTime: Float, start: Float, totalTime: Float): Float {
        val t = currentTime / totalTime
        return start + t * (t - 2)
    }

    data class HomePhrase(
        val lightRot: Float3,
        val moonRot: Float3,
        val data: Float3
    )

    data class MoonPhrase(
        val lightRot: Float3,
        val moonRot: Float3,
        val data: Float3
    )

    enum class MoonState {
        AOD0,
        AOD1,
        AOD2,
        FAOD,
        FLOCK,
        FStaticLock,
        AODOFF,
        LOCK,
        HOME,
        FHOME,
        PHRASE
    }

    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)
    private var phrase: Array<MoonPhrase>? = null


    inner class FrameCallback : Choreographer.FrameCallback {
        private var doFrameCount = 0
        @SuppressLint("TraceMaker")
        @RequiresApi(Build.VERSION_CODES.Q)
        override fun doFrame(frameTimeNanos: Long) {
            getRefreshRate()
            doFrameCount++
            if (isLockAutoRunning && !isPreview) {
                // Only one frame in every refresh/30 is rendered: one in 4 at 120 Hz, one in 3 at
                // 90 Hz, one in 2 at 60 Hz, so each comes to 30 fps. Other rates are not
                // throttled.
                if (refresh == 120) {
                    //降到30
                    if (doFrameCount % 4 == 1) {
                        //执行
                    } else {
                        // A skipped frame must still repost the callback, or the frame loop stops
                        // for good.
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                } else if (refresh == 90) {
                    //降到30
                    if (doFrameCount % 3 == 1) {
                        //执行
                    } else {
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                } else if (refresh == 60) {
                    //降到30
                    if (doFrameCount % 2 == 1) {
                        //执行
                    } else {
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                }
            }

            // 挂件展开时如果交互状态没有动效 刷新率降到60
            if (isPartMoving && !animatorHome.isRunning && !isPreview) {
                Trace.beginAsyncSection("Fluency_Test:refresh_rate_range:60", 2);
                // At 120 Hz every even frame is skipped, so 120 becomes 60. At 90 Hz every third
                // frame is skipped, so 2 of 3 frames give 60.
                if (refresh == 120) {
                    //降到60
                    if (doFrameCount % 2 == 0) {
                        //不执行
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                } else if (refresh == 90) {
                    //降到60
                    if (doFrameCount % 3 == 0) {
                        //不执行
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                }
            }

            // The next frame is posted before rendering, so the loop keeps running while uiHelper
            // is not ready or beginFrame() skips.
            choreographer!!.postFrameCallback(frameScheduler)
            if (uiHelper.isReadyToRender) {
                // If beginFrame() returns false the frame is skipped.
                if (renderer.beginFrame(swapChain!!, frameTimeNanos)) {
                    renderer.render(view)
                    renderer.endFrame()
                }
            }

        }
    }

    companion object {
        const val TAG = "MoonMrePlayer"
    }
}
