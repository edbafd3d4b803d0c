package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.util.Log
import android.view.animation.DecelerateInterpolator
import com.google.android.filament.Camera
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.TransformManager
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.transpose
import com.google.android.filament.utils.translation
import com.xiaomi.filamentplayer.FilamentPlayer

class MoonMrePlayer : FilamentPlayer {
    companion object {}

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

    private val animatorLock: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAod: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAutoRot: ValueAnimator = ValueAnimator.ofFloat(0f, 3f)
    private val animatorZoomIn: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorZoomOut: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAway: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorCome: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private var animatorHomeSet = AnimatorSet()
    private lateinit var tm: TransformManager
    private lateinit var lm: LightManager
    private var light: Int = 0
    private lateinit var materialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private var partMaterials = arrayOfNulls<MaterialInstance>(5)
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private var sphere: Int = 0
    private var targetPart: Int = 0
    private var planet: Int = 0
    private var isFirstHomeTrans = true

    private val startCameraPosZ: Double

    private var aodStateValue: Float = 0f
    private var minSkyValue: Float = 0f
    private val aodFov: Double
    private val homeFov: Double
    private val aodDarkValue: Float
    private val alphaCompensation: Float

    private var realTimeFov: Double
    private var realTimeCameraXShift = 0.0
    private var realTimeCameraPosZ: Double
    private var realTimeSkyValue: Float
    private var realTimeStateValue: Float
    private var realTimeDarkValue: Float
    private var realTimePartAlpha: Float
    private var realTimePartLightPower: Float

    private var realTimeMoonPos: Float3
    private var realTimeLightEuler: Float3
    private var realTimeMoonEuler: Float3

    private lateinit var camera: Camera
    private lateinit var curMoonState: MoonState

    private var homePhrase: Array<HomePhrase?>

    /**
     * Moves moon, light, camera and materials from their current real-time values to the home
     * phrase at index curHomePhrase. In LOCK or FLOCK it also runs a camera pull-back and return
     * alongside.
     */
    private fun homeTransForm(
        durationMs: Long,
        animator: ValueAnimator,
        startMoonEuler: Float3,
        curHomePhrase: Int
    ) {
        // onAnimationEnd also fires after a cancel. This flag keeps a cancelled first transition
        // from clearing isFirstHomeTrans.
        var isCanceled = false
        val startFov = realTimeFov
        val startCameraZ = realTimeCameraPosZ
        // Away动画结束时的相机位置与fov，作为Come动画的起点
        var curCameraPosZCome = realTimeCameraPosZ
        var curCameraFovCome = realTimeFov

        // A fresh set replaces the previous one on every call, so the field always holds the
        // latest transition.
        animatorHomeSet = AnimatorSet()

        // This stays empty unless the state is LOCK or FLOCK. Playing an empty set alongside the
        // main animator adds nothing.
        val animatorSet = AnimatorSet()
        // The index must refer to a non-null entry, or the !! throws before anything is animated.
        val endLightRot = homePhrase[curHomePhrase]!!.lightRot
        val endMoonRot = homePhrase[curHomePhrase]!!.moonRot
        val endLightOri = Quaternion.fromEuler(endLightRot)
        val endMoonOri = Quaternion.fromEuler(endMoonRot)
        val endMoonPos = homePhrase[curHomePhrase]!!.data
        val startMoonPos = realTimeMoonPos

        val startLightEulerRot = optimizeRot(realTimeLightEuler, endLightRot)
        val startMoonEulerRot = optimizeRot(startMoonEuler, endMoonRot)

        val startLightOri = Quaternion.fromEuler(startLightEulerRot)
        val startMoonOri = Quaternion.fromEuler(startMoonEulerRot)

        val startPartAlpha = realTimePartAlpha
        val startCameraXShift = realTimeCameraXShift

        // Captured once, so a size change during the transition does not reach the projection.
        val aspectRatio = getRealWidthAndHeightPixels().run {
            first.toDouble() / second
        }
        val startStateValue = realTimeStateValue
        val startDarkValue = realTimeDarkValue

        Log.d(
            "MoonMrePlayer",
            "\u8f6c\u6362\u5230Home\u72b6\u6001-\u6708\u7403\u8d77\u59cb\u4f4d\u7f6e\uff1a$startMoonPos" +
                    "\uff0c\u6708\u7403\u7ec8\u6b62\u4f4d\u7f6e\uff1a${endMoonPos}" +
                    "\uff0c\u6708\u7403\u8d77\u59cb\u6b27\u62c9\u89d2\uff1a${startMoonEulerRot}" +
                    "\uff0c\u6708\u7403\u7ec8\u6b62\u6b27\u62c9\u89d2\uff1a${endMoonRot}" +
                    "\uff0c\u5149\u7167\u8d77\u59cb\u6b27\u62c9\u89d2\uff1a${startLightEulerRot}" +
                    ", \u5149\u7167\u7ec8\u6b62\u6b27\u62c9\u89d2\uff1a${endLightRot}" +
                    "\uff0c\u8d77\u59cbfov: ${startFov}, \u7ec8\u6b62fov\uff1a$homeFov" +
                    ", camera\u8d77\u59cbZ\u8f74\u4f4d\u7f6e\uff1a$startCameraZ" +
                    "\uff0ccamera\u7ec8\u6b62Z\u8f74\u4f4d\u7f6e\uff1a$startCameraPosZ"
        )

        getLandLayer(curHomePhrase)
        loadPartMeshAndTexture(targetPart)
        animator.run {
            // The animator is reused across calls. Clearing first stops earlier transitions'
            // listeners from also writing each frame.
            removeAllUpdateListeners()
            addUpdateListener { v: ValueAnimator ->
                val f = v.animatedFraction
                realTimeMoonEuler =
                    slerp(startMoonOri, endMoonOri, f)
                        .toEulerAngles()//欧拉角
                realTimeLightEuler =
                    slerp(startLightOri, endLightOri, f)
                        .toEulerAngles()//欧拉角
                realTimeCameraXShift =
                    startCameraXShift + f * (0.0 - startCameraXShift)
                camera.setShift(-realTimeCameraXShift, 0.0)
                if (!isFirstHomeTrans) { // 第一次进入Home页时，模型保持隐藏的状态
                    val e = startPartAlpha + (alphaCompensation - startPartAlpha) * f
                    partMaterials[targetPart]?.setParameter("alpha", e)
                    realTimePartAlpha = e
                }
                // Linear move from start to end. For example, start (0,0,0), end (2,0,0) and f =
                // 0.5 give (1,0,0).
                val d = (endMoonPos.minus(startMoonPos))
                val newMoonPos = d.times(f)
                realTimeMoonPos = startMoonPos.plus(newMoonPos)
                val lightDir: Float4 = lightTransForm(realTimeLightEuler)
                lm.setDirection(
                    lm.getInstance(light),
                    lightDir.x, lightDir.y, lightDir.z
                )
                tm.setTransform(
                    tm.getInstance(planet),
                    transpose(lhToRh(translation(realTimeMoonPos)))
                        .toFloatArray()
                )// 月球公转
                // Uniform 0.01 scale with YXZ rotation, so the order of the two does not change
                // the result.
                tm.setTransform(
                    tm.getInstance(sphere),
                    transpose(
                        lhToRh(
                            rotation(realTimeMoonEuler, RotationsOrder.YXZ)
                                .times(scale(Float3(0.01f)))
                        )
                    )
                        .toFloatArray()
                )// 月球自转
                // 设置fov、StateValue、DarkValue
                realTimeFov = startFov + (homeFov - startFov) * f
                // Both materials get the same stateValue so they stay in step.
                realTimeStateValue = startStateValue + (aodStateValue - startStateValue) * f
                materialInstance.setParameter("stateValue", realTimeStateValue)
                atomMaterialInstance.setParameter("stateValue", realTimeStateValue)
                realTimeDarkValue = startDarkValue + (aodDarkValue - startDarkValue) * f
                materialInstance.setParameter("darkValue", realTimeDarkValue)
                camera.setProjection(
                    realTimeFov,
                    aspectRatio,
                    0.3,
                    1000.0,
                    Camera.Fov.VERTICAL
                )
                // Both this listener and the Away/Come listeners write realTimeFov and the camera
                // each frame while they overlap.
                camera.lookAt(0.0, 0.0, realTimeCameraPosZ, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)
            }
            removeAllListeners()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    isCanceled = false
                }

                // Cancels the camera sequence too, so it does not keep running on its own.
                override fun onAnimationCancel(animation: Animator) {
                    isCanceled = true
                    animatorSet.cancel()
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!isCanceled) {
                        isFirstHomeTrans = false
                    }
                }
            })
        }

        // Only from LOCK or FLOCK does the camera first pull back to LOCK_CAMERA_POS_Z and
        // LOCK_FOV, then return to startCameraPosZ and homeFov.
        if (curMoonState == MoonState.LOCK || curMoonState == MoonState.FLOCK) {
            animatorAway.apply {
                removeAllUpdateListeners()
                addUpdateListener { v: ValueAnimator ->
                    val f = v.animatedFraction
                    realTimeCameraPosZ =
                        startCameraZ + (Constant.LOCK_CAMERA_POS_Z - startCameraZ) * f
                    // Recorded each frame so Come begins exactly where Away stopped, even if Away
                    // ended early.
                    curCameraPosZCome = realTimeCameraPosZ
                    camera.lookAt(
                        0.0, 0.0, realTimeCameraPosZ, 0.0, 0.0,
                        1.0, 0.0, 1.0, 0.0
                    )
                    // Update the FOV to the new FOV
                    realTimeFov = startFov + (LOCK_FOV - startFov) * f
                    curCameraFovCome = realTimeFov
                    // Update the camera with the new FOV
                    camera.setProjection(
                        realTimeFov,
                        aspectRatio,
                        0.3,
                        1000.0,
                        Camera.Fov.VERTICAL
                    )
                }
            }

            animatorCome.apply {
                removeAllUpdateListeners()
                addUpdateListener { v: ValueAnimator ->
                    val f = v.animatedFraction
                    realTimeCameraPosZ =
                        curCameraPosZCome + (startCameraPosZ - curCameraPosZCome) * f
                    camera.lookAt(
                        0.0, 0.0, realTimeCameraPosZ, 0.0, 0.0,
                        1.0, 0.0, 1.0, 0.0
                    )
                    // Update the FOV to the new FOV
                    realTimeFov = curCameraFovCome + f * (homeFov - curCameraFovCome)
                    // Update the camera with the new FOV
                    camera.setProjection(
                        realTimeFov,
                        aspectRatio,
                        0.3,
                        1000.0,
                        Camera.Fov.VERTICAL
                    )
                }
            }

            animatorAway.apply {
                removeAllListeners()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        resetAnimatorDurationScale()
                    }
                })
            }

            animatorCome.apply {
                removeAllListeners()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        resetAnimatorDurationScale()
                    }
                })
            }

            // Away takes 500 ms and Come takes 1000 ms, played back to back for 1500 ms in total.
            // This is independent of durationMs, so the whole set lasts the longer of the two.
            animatorAway.interpolator = DecelerateInterpolator()
            animatorAway.duration = 500
            animatorCome.interpolator = DecelerateInterpolator()
            animatorCome.duration = 1000
            animatorSet.playSequentially(animatorAway, animatorCome)
        }
        // Stops the other animators so that only this transition writes the shared real-time
        // fields.
        animatorAod.cancel()
        animatorLock.cancel()
        animatorAutoRot.cancel()
        animatorZoomOut.cancel()
        animatorZoomIn.cancel()
        animator.interpolator = Spring()
        animator.duration = durationMs
        animatorHomeSet.childAnimations.clear()
        // The main animator and the camera sequence start at the same moment.
        animatorHomeSet.playTogether(animator, animatorSet)
        animatorHomeSet.start()


    }

    /**
     * Per-frame step of the transition into AOD. It writes through player rather than this, and
     * its homeFov and startCameraPosZ parameters shadow the fields of the same name.
     */
    private fun aodTransFormUpdate(
        startMoonEuler: Quaternion,
        endMoonEuler: Quaternion,
        player: MoonMrePlayer,
        startLightEuler: Quaternion,
        endLightEuler: Quaternion,
        startCameraXShift: Double,
        defaultPartAlpha: Float,
        fromRealTimeMoonPos: Boolean,
        endMoonPos: Float3,
        startMoonPos: Float3,
        homeFov: Double,
        startCameraPosZ: Double,
        startSkyPlaneValue: Float,
        startStateValue: Float,
        defaultDarkValue: Float,
        v: ValueAnimator
    ) {
        val f = v.animatedFraction
        player.realTimeMoonEuler = slerp(
            startMoonEuler, endMoonEuler, f
        ).toEulerAngles()//欧拉角
        player.realTimeLightEuler = slerp(
            startLightEuler, endLightEuler, f
        ).toEulerAngles()//欧拉角
        player.realTimeCameraXShift =
            startCameraXShift + (0.0 - startCameraXShift) * f
        player.camera.setShift(-player.realTimeCameraXShift, 0.0)
        if (!player.isFirstHomeTrans) { //尚未进入过Home页时，模型保持隐藏的状态
            var e = defaultPartAlpha + (player.alphaCompensation - defaultPartAlpha) * f
            // Written as !(e > 0) so that NaN as well as negative values become 0.
            if (!(e > 0.0f)) {
                e = 0.0f
            }
            // Throws if the part material at targetPart has not been loaded.
            player.partMaterials[player.targetPart]!!.setParameter("alpha", e)
            player.realTimePartAlpha = e
        }

        // Each frame moves fraction f of the remaining distance from the current position, which
        // is not linear. For example, from 0 toward 10, f = 0.5 gives 5, then f = 0.6 gives 8. It
        // still lands on endMoonPos at f = 1.
        if (fromRealTimeMoonPos) {
            val d = (endMoonPos.minus(player.realTimeMoonPos))
            val newMoonPos = d.times(f)
            player.realTimeMoonPos = player.realTimeMoonPos.plus(newMoonPos)
        } else {
            val d = (endMoonPos.minus(startMoonPos))
            val newMoonPos = d.times(f)
            val moonPos = startMoonPos.plus(newMoonPos)

            // The light direction is only updated on this branch; the other branch leaves the
            // light where it was.
            val lightDir: Float4 = player.lightTransForm(player.realTimeLightEuler)
            player.lm.setDirection(
                player.lm.getInstance(player.light),
                lightDir.x, lightDir.y, lightDir.z
            )
            player.realTimeMoonPos = moonPos
        }
        player.tm.setTransform(
            player.tm.getInstance(player.planet),
            transpose(
                player.lhToRh(
                    translation(
                        player.realTimeMoonPos
                    )
                )
            ).toFloatArray()
        ) //月球公转
        player.tm.setTransform(
            player.tm.getInstance(player.sphere),
            transpose(
                player.lhToRh(
                    rotation(player.realTimeMoonEuler, RotationsOrder.YXZ)
                        .times(scale(Float3(0.01f)))
                )
            ).toFloatArray()
        ) //月球自转

        //以下是更新几个参数，包括FOV、Z轴位置、DarkValue、SkyValue。
        player.realTimeFov = homeFov + (player.aodFov - homeFov) * f
        player.realTimeCameraPosZ =
            startCameraPosZ + (player.startCameraPosZ - startCameraPosZ) * f
        player.realTimeSkyValue =
            startSkyPlaneValue + (player.minSkyValue - startSkyPlaneValue) * f
        player.skyPlaneMaterialInstance.setParameter("skyValue", player.realTimeSkyValue)
        player.realTimeStateValue =
            startStateValue + (player.aodStateValue - startStateValue) * f
        player.materialInstance.setParameter("stateValue", player.realTimeStateValue)
        player.atomMaterialInstance.setParameter("stateValue", player.realTimeStateValue)
        player.realTimeDarkValue = defaultDarkValue + f * (player.aodDarkValue - defaultDarkValue)
        player.materialInstance.setParameter("darkValue", player.realTimeDarkValue)
        // The aspect ratio is re-read every frame here, unlike homeTransForm, which reads it once.
        player.getRealWidthAndHeightPixels().run {
            player.camera.setProjection(
                player.realTimeFov,
                first.toDouble() / second,
                0.3,
                1000.0,
                Camera.Fov.VERTICAL
            )
        }
        player.camera.lookAt(0.0, 0.0, player.realTimeCameraPosZ, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)
    }

}
