package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.AssetManager
import android.os.Handler
import android.os.Trace
import android.util.Log
import android.view.animation.LinearInterpolator
import com.google.android.filament.Camera
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.TransformManager
import com.google.android.filament.View
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.Mat4
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.xiaomi.filamentplayer.FilamentPlayer
import java.nio.ByteBuffer
import kotlin.random.Random

class MoonMrePlayer : FilamentPlayer() {
    private lateinit var atomMaterialInstance: MaterialInstance

    private var moonLayerMask: Int = 0
    private var skyLayerMask: Int = 0
    private var partsLayerMask: IntArray = IntArray(0)

    var realTimeCameraXShift: Double = 0.0
        private set
    private var targetCameraXShift: Double = 0.0

    private var curHomePhrase: Int = 0
    private var homePhrase: Array<HomePhrase?> = arrayOfNulls(0)
    private var phrase: Array<MoonPhrase?> = arrayOfNulls(0)
    private var targetPart: Int = 0

    private var realTimeMoonEuler = Float3(0f,0f,0f)
    private val animatorAutoRot = ValueAnimator.ofFloat(0f, 3f)

    private var isLockAutoRunning = false
    private lateinit var mainHandler: Handler
    private lateinit var runnable: Runnable

    fun autoRot() {
        val realTimeMoonEuler = realTimeMoonEuler
        animatorAutoRot.removeAllUpdateListeners()
        animatorAutoRot.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // The start rotation is captured once, so each frame offsets Y from where the spin
            // began rather than from the previous frame. Over the 3000 ms linear run Y drops by 3
            // degrees in total.
            val rotY = realTimeMoonEuler.y - value
            // Only one out-of-range component is wrapped per update. With a 3 degree step that is
            // enough.
            this.realTimeMoonEuler = periodRotValue((Float3(realTimeMoonEuler.x,rotY,realTimeMoonEuler.z)))

            // Same transform chain and 0.01 scale as setCurPartTransform, so the sphere keeps its
            // size while spinning.
            tm.setTransform(
                tm.getInstance(sphere),
                transpose(
                    lhToRh(rotation(this.realTimeMoonEuler, RotationsOrder.YXZ) * scale(Float3(0.01f)))
                ).toFloatArray()
            )
        }
        // Both listener sets are cleared first, so repeated autoRot calls do not stack duplicate
        // callbacks.
        animatorAutoRot.removeAllListeners()
        animatorAutoRot.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                if (!isPreview) {
                    // The name and cookie must match the endAsyncSection call in onAnimationEnd
                    // for the section to close.
                    Trace.beginAsyncSection("Fluency_Test:refresh_rate_range:30", 1)
                }
                resetAnimatorDurationScale()
                switchLowLoadMode(true)
                isLockAutoRunning = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!isPreview) {
                    Trace.endAsyncSection("Fluency_Test:refresh_rate_range:30", 1)
                }
                switchLowLoadMode(false)
                // On Android, cancel() also reaches onAnimationEnd, so the runnable is posted
                // after a cancel as well.
                mainHandler.postDelayed(runnable, 10)
            }

            override fun onAnimationCancel(animation: Animator) {
                isLockAutoRunning = false
            }
        })
        animatorAutoRot.setDuration(3000)
        animatorAutoRot.setInterpolator(LinearInterpolator())
        animatorAutoRot.start()
    }

    private fun optimizeRot(src: Float3, tgt: Float3): Float3 {
        val optimize = periodRotValue(Float3(tgt.x - src.x, tgt.y - src.y, tgt.z - src.z))
        return Float3(tgt.x - optimize.x, tgt.y - optimize.y, tgt.z - optimize.z)
    }

    // Wraps the first out-of-range euler component back into [-180, 180].
    private fun periodRotValue(rot: Float3): Float3 {
        // This mutates rot in place and shifts by a single 360 step. For example, x = 550 becomes
        // 190, which is still out of range.
        if (rot.x > 180) {
            rot.x -= 360f
        } else if (rot.x < -180) {
            rot.x += 360f
        } else if (rot.y > 180) {
            rot.y -= 360f
        } else if (rot.y < -180) {
            rot.y += 360f
        } else if (rot.z > 180) {
            rot.z -= 360f
        } else if (rot.z < -180) {
            rot.z += 360f
        }
        return rot
    }

    private val st = Mat4()

    private var sphere = 0
    private var planet = 0
    private var light = 0


    private lateinit var assets: AssetManager

    private lateinit var uiHelper: UiHelper
    private lateinit var view: View
    private lateinit var camera: Camera
    private lateinit var tm: TransformManager
    private lateinit var lm: LightManager

    private fun setCurPartTransform(){
        camera.setShift(targetCameraXShift, 0.0)
        // homePhrase[curHomePhrase] must be non-null here, otherwise this throws.
        val lightRot = lightTransForm(homePhrase[curHomePhrase]!!.lightRot)
        lm.setDirection(
                lm.getInstance(light), lightRot.x, lightRot.y, lightRot.z
        )
        tm.setTransform(
                tm.getInstance(planet),
                transpose(lhToRh(translation(homePhrase[curHomePhrase]!!.data))).toFloatArray()
        )
        tm.setTransform(
                tm.getInstance(sphere),
                transpose(lhToRh(rotation(homePhrase[curHomePhrase]!!.moonRot, RotationsOrder.YXZ) * scale(Float3(0.01f)))).toFloatArray()
        )
    }

    // Maps the home phrase to the index of its land part layer.
    private fun getLandLayer(homePhrase: Int) {
        // Home phrases 2, 3 and 4 are remapped; any other value is used directly as the index.
        // partsLayerMask must have an entry at targetPart.
        targetPart = when (homePhrase) {
            2 -> {
                Log.d(TAG, "getLandLayer: 2")
                4
            }

            3 -> {
                Log.d(TAG, "getLandLayer: 3")
                2
            }

            4 -> {
                Log.d(TAG, "getLandLayer: 4")
                3
            }

            else -> {
                Log.d(TAG, "getLandLayer: $homePhrase")
                homePhrase
            }
        }
        // Select mask 0xFF covers all eight layers, so every layer except the chosen part, the
        // moon and the sky is hidden.
        view.setVisibleLayers((0xFF), partsLayerMask[targetPart] or moonLayerMask or skyLayerMask)
    }

    private fun lightTransForm(lightRot: Float3): Float4 {
        // With w = 0 only the rotation acts, turning the +Z axis into the light direction.
        return lhToRh(rotation(lightRot, RotationsOrder.YXZ)) * Float4(0f, 0f, 1f, 0f)
    }

    private fun phraseChangeLightDirection(phraseNum: Float): Float3 {
        val updateDirection = FloatArray(3)
        lm.getDirection(lm.getInstance(light), updateDirection)
        var lightRot = Float3(updateDirection[0], updateDirection[1], updateDirection[2])
        var shellPower = 0.85f

        // This assumes phrase is sorted by data.x. With phraseNum outside every segment, the
        // current light direction and a shell power of 0.85 are kept. An empty array runs no
        // iterations.
        for (i in 0..<(phrase.size - 1)) {
            if (phrase[i]!!.data.x <= phraseNum && phrase[i + 1]!!.data.x >= phraseNum) {
                // Example: x values 0 and 10 with phraseNum 2.5 give 0.25.
                val percentage = (phraseNum - phrase[i]!!.data.x) / (phrase[i + 1]!!.data.x - phrase[i]!!.data.x)
                val lightF1 = phrase[i]!!.lightRot * (1 - percentage)
                val lightF2 = phrase[i + 1]!!.lightRot * percentage
                lightRot = Float3(lightF1.x + lightF2.x, lightF1.y + lightF2.y, lightF1.z + lightF2.z)
                shellPower = phrase[i]!!.data.y * (1 - percentage) + phrase[i + 1]!!.data.y * percentage
            }
        }
        atomMaterialInstance.setParameter("phraseShellPower", shellPower)
        return lightRot
    }

    private fun phraseChangeMoonDirection(phraseNum: Float): Float3 {
        var phrase1 = Float3(0f, 0f, 0f)

        // If no segment contains phraseNum, the zero rotation is returned.
        for (i in 0..<(phrase.size - 1)) {
            if (phrase[i]!!.data.x <= phraseNum && phrase[i + 1]!!.data.x >= phraseNum) {
                val percentage =
                        (phraseNum - phrase[i]!!.data.x) / (phrase[i + 1]!!.data.x - phrase[i]!!.data.x)
                val lightF1 = phrase[i]!!.moonRot * (1 - percentage)
                val lightF2 = phrase[i + 1]!!.moonRot * percentage
                phrase1 = Float3(lightF1.x + lightF2.x, lightF1.y + lightF2.y, lightF1.z + lightF2.z)
            }
        }
        return phrase1
    }

    private fun setResolution(resScale: Double) {
        val wh = getRealWidthAndHeightPixels()
        // Example: 1080x2400 at a scale of 0.5 gives 540x1200. Fractions are truncated.
        uiHelper.setDesiredSize((wh.first * resScale).toInt(), (wh.second * resScale).toInt())
    }

    private fun randomFloat(): Float {
        val random = 0.1f
        // The result lies in [-0.05, 0.05).
        return (Random.nextFloat() * 1.0f - 0.5f) * random
    }

    private fun lhToRh(lhm: Mat4): Mat4 {
        return st * lhm * st
    }

    companion object {
        private const val TAG: String = "MoonMrePlayer"

        private fun createSkyPlanesPut(data: ByteBuffer, scalar: Float, p: Vertex): ByteBuffer {
            // Each vertex takes 20 bytes: a scaled position followed by unscaled UVs. The buffer
            // position advances by that amount.
            return data.putFloat(p.x * scalar)
                    .putFloat(p.y * scalar)
                    .putFloat(p.z * scalar)
                    .putFloat(p.texU).putFloat(p.texV)
        }
    }

    private fun readUncompressedAsset(assetName: String): ByteBuffer {
        assets.open(assetName).use { input ->
            val bytes = ByteArray(input.available())
            input.read(bytes)
            return ByteBuffer.wrap(bytes)
        }
    }

}
