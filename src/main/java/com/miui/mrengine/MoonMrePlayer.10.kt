package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Handler
import android.view.Choreographer
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import com.google.android.filament.Camera
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.TransformManager
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.transpose
import com.google.android.filament.utils.translation
import com.xiaomi.filamentplayer.FilamentPlayer
import kotlin.jvm.internal.Ref

class MoonMrePlayer : FilamentPlayer() {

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

    private lateinit var materialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var curMoonState: MoonState
    private var curHomePhrase = 0
    private var targetPart = 0
    private val frameScheduler = FrameCallback()

    private var sphere: Int = 0
    private var planet: Int = 0
    private var light: Int = 0

    private var partMaterials: Array<MaterialInstance?> = Array(5) { null }

    private val animatorBackgroundToDark = ValueAnimator.ofFloat(0f, 1f)
    private val animatorBackgroundToBright = ValueAnimator.ofFloat(0f, 1f)
    private var preHomePhrase = 0

    private var isFirstHomeTrans = true
    private lateinit var mainHandler: Handler
    private lateinit var choreographer: Choreographer
    private lateinit var runnable: Runnable
    private val homeFov: Double
    private val flyAwayFov: Double
    private var realTimeFov: Double = 0.0
    private val flyCameraPosZ: Double
    private var realTimeCameraPosZ: Double = 0.0
    private val maxPartAlpha: Float
    private var realTimePartAlpha: Float = 0f
    private val partsLightPower: FloatArray
    private var realTimePartLightPower: Float = 0f
    private val homeStateValue: Float
    private var realTimeStateValue: Float = 0f
    private val homeDarkValue: Float
    private var realTimeDarkValue: Float = 0f
    private var realTimeCameraXShift: Double = 0.0
    private var targetCameraXShift: Double = 0.0
    private lateinit var realTimeMoonPos: Float3
    private lateinit var realTimeMoonEuler: Float3
    private lateinit var realTimeLightEuler: Float3
    private lateinit var lm: LightManager
    private lateinit var tm: TransformManager
    private lateinit var camera: Camera

    /**
     * Two-phase land switch: fades to dark, then onAnimationEnd starts the bright phase, so the
     * swap happens while the scene is dark. Each phase lasts 500 ms, about 1 s in total.
     */
    private fun landSwitchAnim(realAspect: Double) {
        // The Ref holders are shared by both phases' listeners. Each phase's onAnimationStart
        // reloads them from the live realTime* values, so an interrupted transition resumes from
        // where it is rather than jumping.
        val curDarkValue = Ref.FloatRef()
        curDarkValue.element = realTimeDarkValue
        val curFov = Ref.DoubleRef()
        curFov.element = realTimeFov
        val curPartLightPower = Ref.FloatRef()
        curPartLightPower.element = realTimePartLightPower

        // 切换过渡动画 亮->暗
        animatorBackgroundToDark.removeAllUpdateListeners()
        animatorBackgroundToDark.addUpdateListener { v: ValueAnimator ->
            val fraction = v.animatedFraction
            realTimePartLightPower =
                curPartLightPower.element + (partsLightPower[preHomePhrase] - curPartLightPower.element) * fraction
            realTimeDarkValue = curDarkValue.element + (0.0f - curDarkValue.element) * fraction
            // The fov narrows toward 11. For example, curFov 30 at fraction 0.5 gives 30 + (11 -
            // 30) * 0.5 = 20.5.
            realTimeFov = curFov.element + (11 - curFov.element) * fraction
            camera.setProjection(realTimeFov, realAspect, 0.3, 1000.0, Camera.Fov.VERTICAL)
            // This needs partMaterials[targetPart] to be non-null. The array has 5 slots, so
            // targetPart must be in 0..4.
            partMaterials[targetPart]!!.setParameter("dark", realTimeDarkValue)
            partMaterials[targetPart]!!.setParameter("lightPower", realTimePartLightPower)
            materialInstance.setParameter("dark", realTimeDarkValue)
        }
        animatorBackgroundToDark.removeAllListeners()
        animatorBackgroundToDark.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Cancels the opposite phase so the two animators never write the same parameters
                // in one frame.
                animatorBackgroundToBright.cancel()
                curFov.element = realTimeFov
                curDarkValue.element = realTimeDarkValue
                curPartLightPower.element = realTimePartLightPower
                resetAnimatorDurationScale()
                mainHandler.removeCallbacks(runnable)
                // The frame callback is removed before it is posted so at most one is pending.
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                // The bright phase is only ever started from here.
                animatorBackgroundToBright.start()
            }
        })
        // Accelerates into the dark and decelerates out of it.
        animatorBackgroundToDark.interpolator = AccelerateInterpolator()
        animatorBackgroundToDark.duration = 500
        animatorBackgroundToDark.start()

        // 切换过渡动画 暗->亮
        animatorBackgroundToBright.removeAllUpdateListeners()
        animatorBackgroundToBright.addUpdateListener { v: ValueAnimator ->
            val fraction = v.animatedFraction
            realTimePartLightPower =
                curPartLightPower.element + (partsLightPower[curHomePhrase] - curPartLightPower.element) * fraction
            realTimeDarkValue = curDarkValue.element + (1.0f - curDarkValue.element) * fraction
            realTimeFov = curFov.element + (homeFov - curFov.element) * fraction
            camera.setProjection(realTimeFov, realAspect, 0.3, 1000.0, Camera.Fov.VERTICAL)

            partMaterials[targetPart]!!.setParameter("dark", realTimeDarkValue)
            partMaterials[targetPart]!!.setParameter("lightPower", realTimePartLightPower)
            materialInstance.setParameter("dark", realTimeDarkValue)
            setCurPartTransform()
        }
        animatorBackgroundToBright.removeAllListeners()
        animatorBackgroundToBright.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                animatorBackgroundToDark.cancel()
                curFov.element = realTimeFov
                curDarkValue.element = realTimeDarkValue
                curPartLightPower.element = realTimePartLightPower
                // The new land layer and part mesh are loaded at the start of the bright phase,
                // while the scene is still dark, so they fade in rather than pop.
                getLandLayer(curHomePhrase)
                loadPartMeshAndTexture(targetPart)
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }
        })
        animatorBackgroundToBright.interpolator = DecelerateInterpolator()
        animatorBackgroundToBright.duration = 500
    }

    companion object {
        /**
         * Per-frame update for the moon transition toward the home layout; each value runs
         * linearly from its start to its target by animatedFraction.
         */
        private fun homeTransFormMoonUpdate(
            startMoonQuaternion: Quaternion,
            endMoonQuaternion: Quaternion,
            player: MoonMrePlayer,
            startMoonPos: Float3,
            tgtMoonPos: Float3,
            startLightQuaternion: Quaternion,
            endLightQuaternion: Quaternion,
            startCameraXShift: Double,
            startPartAlpha: Float,
            startStateValue: Float,
            startPartLightPower: Float,
            partIdx: Int,
            startDarkValue: Float,
            startFov: Double,
            aspect: Double,
            v: ValueAnimator
        ) {
            val fraction = v.animatedFraction
            // 插值计算moon球和光的欧拉角
            player.realTimeMoonEuler = slerp(startMoonQuaternion, endMoonQuaternion, fraction).toEulerAngles()
            val moonEulerChange =
                Float3(tgtMoonPos.x - startMoonPos.x, tgtMoonPos.y - startMoonPos.y, tgtMoonPos.z - startMoonPos.z)
            val moonChange = Float3(moonEulerChange.x * fraction, moonEulerChange.y * fraction, moonEulerChange.z * fraction)
            player.realTimeMoonPos = Float3(startMoonPos.x + moonChange.x, startMoonPos.y + moonChange.y, startMoonPos.z + moonChange.z)
            player.realTimeLightEuler = slerp(startLightQuaternion, endLightQuaternion, fraction).toEulerAngles()

            // 计算相机的xshift
            val realCameraXShift = startCameraXShift + (player.targetCameraXShift - startCameraXShift) * fraction
            player.realTimeCameraXShift = realCameraXShift
            // The shift is applied with its sign negated; realTimeCameraXShift keeps the unnegated
            // value.
            player.camera.setShift(-realCameraXShift, 0.0)

            // 设置光的欧拉角
            val lightRotation = player.lightTransForm(player.realTimeLightEuler)
            val lightInstance: Int = player.lm.getInstance(player.light)
            player.lm.setDirection(lightInstance, lightRotation.x, lightRotation.y, lightRotation.z)

            // 设置moon球的transform
            // transform矩阵从左手系(lh)转换到右手系(rh)
            // 计算时，列主序；设置应用时，行主序
            val moonTrans =
                player.tm.getInstance(player.planet)
            // Transposed to match the row-major layout setTransform expects; see the comment
            // above.
            player.tm.setTransform(moonTrans, transpose(player.lhToRh(translation(player.realTimeMoonPos))).toFloatArray())

            val sphereTrans =
                player.tm.getInstance(player.sphere)
            player.tm.setTransform(
                sphereTrans,
                transpose(player.lhToRh(rotation(player.realTimeMoonEuler, RotationsOrder.YXZ).times(scale(Float3(0.01f))))).toFloatArray()
            )

            // On the first home transition the part alpha is left untouched.
            if (!player.isFirstHomeTrans) {
                var partAlpha = startPartAlpha + (player.maxPartAlpha - startPartAlpha) * fraction
                // Only the lower bound is clamped; the alpha is never written below 0.
                if (partAlpha < 0.0f) {
                    partAlpha = 0.0f
                }
                player.partMaterials[player.targetPart]!!.setParameter("alpha", partAlpha)
                player.realTimePartAlpha = partAlpha
            }
            player.realTimeStateValue = startStateValue + (player.homeStateValue - startStateValue) * fraction
            player.materialInstance.setParameter("stateValue", player.realTimeStateValue)
            player.atomMaterialInstance.setParameter("stateValue", player.realTimeStateValue)
            // partIdx selects the target light power and must be a valid index into
            // partsLightPower.
            player.realTimePartLightPower = startPartLightPower + (player.partsLightPower[partIdx] - startPartLightPower) * fraction
            player.partMaterials[player.targetPart]!!.setParameter(
                "lightPower",
                player.realTimePartLightPower
            )
            player.realTimeDarkValue = startDarkValue + fraction * (player.homeDarkValue - startDarkValue)
            player.materialInstance.setParameter("darkValue", player.realTimeDarkValue)
            // In FLOCK and LOCK the fov is left unchanged, and curMoonState must be initialised
            // before this runs.
            if (player.curMoonState != MoonState.FLOCK &&
                player.curMoonState != MoonState.LOCK
            ) {
                player.realTimeFov = startFov + fraction * (player.homeFov - startFov)
                player.camera.setProjection(player.realTimeFov, aspect, 0.3, 1000.0, Camera.Fov.VERTICAL)
            }
        }

        /**
         * Per-frame update for the fly-away camera. It writes the live z and fov back into the
         * caller's Ref holders so a following animation can start from these values.
         */
        private fun homeTransFormCameraUpdate(
            player: MoonMrePlayer,
            startCameraPosZ: Double,
            curCameraPosZ: Ref.DoubleRef,
            startFov: Double,
            curCameraFov: Ref.DoubleRef,
            aspect: Double,
            v: ValueAnimator
        ) {
            val fraction = v.animatedFraction
            player.realTimeCameraPosZ = startCameraPosZ + (player.flyCameraPosZ - startCameraPosZ) * fraction
            curCameraPosZ.element = player.realTimeCameraPosZ
            // The eye stays on the z axis looking toward (0, 0, 1) with +y up, so only the
            // distance changes.
            player.camera.lookAt(0.0, 0.0, player.realTimeCameraPosZ, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)

            player.realTimeFov = startFov + fraction * (player.flyAwayFov - startFov)
            curCameraFov.element = player.realTimeFov
            // Near and far planes stay at 0.3 and 1000 here, matching every other projection set
            // in this class.
            player.camera.setProjection(player.realTimeFov, aspect, 0.3, 1000.0, Camera.Fov.VERTICAL)
        }
    }
}
