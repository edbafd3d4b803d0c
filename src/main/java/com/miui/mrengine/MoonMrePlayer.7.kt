package com.miui.mrengine

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.filament.TransformManager
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.miui.sample_miui_demo_moon.Mesh
import com.xiaomi.filamentplayer.FilamentPlayer
import kotlin.jvm.internal.Ref

class MoonMrePlayer : FilamentPlayer {
    private var mesh: Mesh? = null
    private var realTimeSkyValue = 0f
    private var realTimePartAlpha = 0f
    private var realTimeStateValue = 0f
    private var realTimeDarkValue = 0f
    private var realTimeFov :Double = 0.0
    private var realTimeLightEuler: Float3
    private var realTimeMoonPos: Float3
    private var realTimeMoonEuler: Float3
    private val startCameraPosZ: Double
    private  var realTimeCameraPosZ : Double = 0.0
    private val lockFov: Double
    private var realTimeCameraXShift : Double = 0.0
    private var satellite = 0
    private lateinit var satelliteMesh: Mesh
    private lateinit var tm: TransformManager
    private var zSatelliteRotEulerOffset = 0
    private  val satelliteLockRotEuler: Float3
    private val satelliteLockEndEuler: Float3
    private var realTimeSatellitePosOffset: Float3
    private var realTimeSatellitePos: Float3
    private var realTimeSatelliteRootPos: Float3
    private var realTimeSatelliteEuler: Float3
    private var realTimeSatelliteScale = 0f
    private var lockPhrase:Array<MoonPhrase?>
    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAod = ValueAnimator.ofFloat(0f, 1f)
    private val animatorProgress = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAutoRot = ValueAnimator.ofFloat(0f, 3f)
    private val animatorAway = ValueAnimator.ofFloat(0f, 1f)
    private val animatorCome = ValueAnimator.ofFloat(0f, 1f)
    /**
     * Only animatedFraction is read from this animator, so the 0 to 5 range has no effect on the
     * swing.
     */
    private val animatorSatelliteRot = ValueAnimator.ofFloat(0f, 5f)
    private var animatorHomeSet = AnimatorSet()

    companion object

    // Moves the satellite between two positions while scaling it; its root follows the moon.
    private fun updateSatelliteHomeTransForm(keySatellitePos: Float3, endSatellitePos: Float3, startScale: Float, endScale: Float, v: ValueAnimator) {
        val fraction = v.animatedFraction
        // This is a linear blend by fraction. With key (0,0,0), end (2,0,0) and fraction 0.25, the
        // satellite sits at (0.5,0,0).
        realTimeSatellitePos = keySatellitePos + (endSatellitePos - keySatellitePos) * fraction
        realTimeSatelliteScale = startScale + fraction * (endScale - startScale)
        val satelliteScale = realTimeSatelliteScale
        // This is recomputed every frame from the moon's current position, so the root keeps
        // tracking the moon while it moves.
        realTimeSatelliteRootPos = realTimeMoonPos + realTimeSatellitePosOffset
        tm.setTransform(tm.getInstance(satellite), transpose(lhToRh(translation(realTimeSatelliteRootPos))).toFloatArray())
        tm.setTransform(tm.getInstance(satelliteMesh.renderable), transpose(lhToRh(translation(realTimeSatellitePos) * rotation(
            realTimeSatelliteEuler, RotationsOrder.YXZ) * scale(Float3(satelliteScale)))).toFloatArray())
    }

    private fun satelliteRot() {
        // This is captured before the direction check, so each swing starts from wherever the
        // previous swing left the satellite.
        val startQ = Quaternion.fromEuler(realTimeSatelliteEuler)
        // Reverse the swing direction once the next step would leave the allowed z range.
        if (realTimeSatelliteEuler.z+zSatelliteRotEulerOffset > satelliteLockRotEuler.z||realTimeSatelliteEuler.z+zSatelliteRotEulerOffset < satelliteLockEndEuler.z) {
            // An offset of zero stays zero, so start and end are equal and the satellite does not
            // move.
            zSatelliteRotEulerOffset *= -1
        }
        val endQ = Quaternion.fromEuler(Float3(realTimeSatelliteEuler.x,realTimeSatelliteEuler.y,realTimeSatelliteEuler.z+zSatelliteRotEulerOffset))
        // This clears the previous swing's listener. Without it, each call would add another
        // listener rotating toward an old target.
        animatorSatelliteRot.removeAllUpdateListeners()
        animatorSatelliteRot.addUpdateListener {
            // Writing the slerped angles back lets the next call start from the current pose.
            realTimeSatelliteEuler = slerp(startQ, endQ, it.animatedFraction).toEulerAngles()
            tm.setTransform(tm.getInstance(satelliteMesh.renderable), transpose(lhToRh(translation(
                realTimeSatellitePos) * rotation(realTimeSatelliteEuler, RotationsOrder.YXZ) * scale(Float3(realTimeSatelliteScale)))).toFloatArray())
        }
        animatorSatelliteRot.duration = 3000
        animatorSatelliteRot.interpolator = AccelerateDecelerateInterpolator()
        animatorSatelliteRot.start()
    }

    private fun lockTransForm(moonPhrase: Int, animatorTo: ValueAnimator, outTimeScale : Long, isSeekChanged:Boolean){
        // Start values are copied here so the update listener blends from the state at call time,
        // not from values it rewrites each frame.
        val startCameraZ = realTimeCameraPosZ
        val startCameraX = realTimeCameraXShift
        val startTranslation = realTimeMoonPos
        val startFov = realTimeFov
        val startPartAlpha = realTimePartAlpha
        val startLightsIntensity = realTimeSkyValue
        val startStateValue = realTimeStateValue
        val startDarkValue = realTimeDarkValue
        var isPaunse = Ref.BooleanRef()
        // moonPhrase must be a valid index with a non-null entry in lockPhrase, otherwise this
        // throws.
        val endMoonRotEuler = lockPhrase[moonPhrase]!!.moonRot
        val targetPosition = lockPhrase[moonPhrase]!!.data
        val targetLightEuler = lockPhrase[moonPhrase]!!.lightRot
        val endMoonRotQ = Quaternion.fromEuler(endMoonRotEuler)
        val endLightRotQ = Quaternion.fromEuler(targetLightEuler)
        val startLightEuler = optimizeRot(realTimeLightEuler, targetLightEuler)
        val startLightRotQ = Quaternion.fromEuler(startLightEuler)
        val startMoonRotQ = Quaternion.fromEuler(realTimeMoonEuler)

        Log.d("MoonMrePlayer", "转换到LOCK状态-月球起始位置："+realTimeMoonPos+"，月球终止位置："+targetPosition+"，月球起始欧拉角："+realTimeMoonEuler+"，月球终止欧拉角："+endMoonRotEuler+
                "，光照起始欧拉角："+startLightEuler+"，"+
                " 光照终止欧拉角："+targetLightEuler+"，起始fov: "+startFov+"，"+" 终止fov："+lockFov+"，"+" camera起始Z轴位置："+
                realTimeCameraPosZ+"，camera终止Z轴位置："+startCameraPosZ)

        // Old update and lifecycle listeners are dropped so only this transition drives
        // animatorTo.
        animatorTo.removeAllUpdateListeners()
        animatorTo.addUpdateListener(SatelliteLockUpdateListener(startMoonRotQ,endMoonRotQ,this,startLightRotQ,endLightRotQ,
            isSeekChanged, targetPosition,startTranslation,startCameraX,startPartAlpha,startFov,startCameraZ,startLightsIntensity,startStateValue,startDarkValue))
        animatorTo.removeAllListeners()
        animatorTo.addListener(LockTransFormListener(this,isPaunse))
        // This stops the other animators so they don't write competing values during the lock
        // transition. If animatorTo is one of them and still running, its new listener has already
        // been attached and receives the cancel.
        animatorCome.cancel()
        animatorAway.cancel()
        animatorHomeSet.cancel()
        animatorAod.cancel()
        animatorHome.cancel()
        animatorAutoRot.cancel()
        animatorProgress.cancel()
        // animatorTo is only configured here; the caller has to start it.
        animatorTo.interpolator = Spring()
        animatorTo.duration = outTimeScale
    }
}
