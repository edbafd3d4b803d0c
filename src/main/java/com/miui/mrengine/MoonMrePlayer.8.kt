package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Trace
import android.util.Log
import android.view.Choreographer
import android.view.animation.DecelerateInterpolator
import com.google.android.filament.Camera
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.TransformManager
import com.google.android.filament.View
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

class MoonMrePlayer : FilamentPlayer() {
    enum class MoonState {
        AOD0, AOD1, AOD2, FAOD, FLOCK, FStaticLock, AODOFF, LOCK, HOME, FHOME, PHRASE
    }
    // Choregrapher used for synchronizing animations.
    internal lateinit var choreographer: Choreographer
    val frameScheduler = FrameCallback()
    private lateinit var mesh: Mesh
    private lateinit var tm: TransformManager
    private lateinit var materialInstance: MaterialInstance
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private var isPartMoving = false
    private lateinit var view: View

    // -------------------------- 动画定义 --------------------------//

    //  变为锁屏的动画
    private val animatorLock = ValueAnimator.ofFloat(0f, 1f)

    //  变为桌面的动画
    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)

    //  移动部件的动画
    private val animatorProgress = ValueAnimator.ofFloat(0f, 1f)

    // 自旋和初始状态切换时的动画
    private val animatorAutoRot = ValueAnimator.ofFloat(0f, 3f)

    // 缩小时的移动动画
    private val animatorZoomIn = ValueAnimator.ofFloat(0f, 1f)

    //  放大时的移动动画
    private val animatorZoomOut = ValueAnimator.ofFloat(0f, 1f)

    //  分离桌面和星球时的动画
    private val animatorAway = ValueAnimator.ofFloat(0f, 1f)

    //  拉近桌面和星球时的动画
    private val animatorCome = ValueAnimator.ofFloat(0f, 1f)

    //  切换到桌面状态时的隐藏动画
    private var animatorHomeSet = AnimatorSet()

    /**
     * There are five part material slots, indexed by targetPart. They stay null until assigned.
     */
    private var partMaterials = arrayOfNulls<MaterialInstance>(5)
    private var targetPart = 0
    private var isFirstHomeTrans = true //是不是刚切换到这个模式，后面用来判断即使切换前部件是隐藏的也要露出一个

    // ------------------------------------------------------------ 控制星球旋转角度与光照角度  ---------------------------------------------------------------//
    private val lockFov: Double
    private val aodFov: Double
    private var realTimeFov = 0.0 //用来记录实时变化的fov

    private val startCameraPosZ: Double
    private var realTimeCameraPosZ = 0.0 //实时的相机Z轴位置

    private val maxSkyValue: Float

    private var realTimeSkyValue = 0.0f //实时天空盒
    private var realTimePartAlpha = 0.0f //实时部件透明度

    private val lockStateValue: Float
    private var realTimeStateValue = 0.0f //实时的星球物理状态
    private var lockDarkValue = 0.0f
    private var realTimeDarkValue = 0.0f //实时的星球明暗程度
    private var realTimeLightEuler: Float3 //实时获取到的日光球的旋转角度
    private lateinit var curMoonState: MoonState

    private var moonLayerMask = 0
    private var minPartAlpha = 0f
    private var realTimeMoonPos: Float3 //实时获取到的月球位置

    private var realTimeCameraXShift = 0.0 //实时的相机位移
    private var targetCameraXShift = 0.0
    private var partsLayerMask: IntArray
    private lateinit var camera: Camera
    private lateinit var lm: LightManager
    private lateinit var mainHandler: Handler
    private lateinit var runnable: Runnable
    private var light = 0
    private var planet = 0
    private var sphere = 0
    private var realTimeMoonEuler: Float3

    // 锁屏转场的逐帧更新：按动画进度插值星球、光照、相机与材质参数
    private fun lockTransFormUpdate(
        startMoonQuaternion: Quaternion,
        endMoonQuaternion: Quaternion,
        player: MoonMrePlayer,
        startLightQuaternion: Quaternion,
        endLightQuaternion: Quaternion,
        isSeekBar: Boolean,
        endMoonPos: Float3,
        startMoonPos: Float3,
        cameraXShift: Double,
        partAlpha: Float,
        fov: Double,
        cameraPosZ: Double,
        skyValue: Float,
        stateValue: Float,
        darkValue: Float,
        v: ValueAnimator
    ) {
        // animatedFraction already has the interpolator applied, so every lerp and slerp below
        // follows its curve, including any value outside 0..1.
        val factor = v.animatedFraction
        player.realTimeMoonEuler =
            slerp(startMoonQuaternion, endMoonQuaternion, factor).toEulerAngles()
        player.realTimeLightEuler =
            slerp(startLightQuaternion, endLightQuaternion, factor).toEulerAngles()
        // In seek-bar mode the start is re-read each frame from the position written at the end of
        // the previous frame, so the moon moves a fraction of the remaining distance. For example,
        // with start 0, end 10 and frames at 0.2 then 0.5, this branch gives 2 then 6, while the
        // other branch gives 2 then 5. Both reach the end at fraction 1.
        val realTimeMoonPos = if (isSeekBar) {
            val startSeekbarMoonPos = player.realTimeMoonPos
            val tempMoonPos = Float3(
                endMoonPos.x - startSeekbarMoonPos.x,
                endMoonPos.y - startSeekbarMoonPos.y,
                endMoonPos.z - startSeekbarMoonPos.z
            )
            val realTimeBias = Float3(
                tempMoonPos.x * factor,
                tempMoonPos.y * factor, tempMoonPos.z * factor
            )
            Float3(
                startSeekbarMoonPos.x + realTimeBias.x,
                startSeekbarMoonPos.y + realTimeBias.y,
                startSeekbarMoonPos.z + realTimeBias.z
            )
        } else {
            val tempMoonPos = Float3(
                endMoonPos.x - startMoonPos.x,
                endMoonPos.y - startMoonPos.y,
                endMoonPos.z - startMoonPos.z
            )
            val realTimeBias = Float3(
                tempMoonPos.x * factor,
                tempMoonPos.y * factor, tempMoonPos.z * factor
            )
            Float3(
                startMoonPos.x + realTimeBias.x,
                startMoonPos.y + realTimeBias.y,
                startMoonPos.z + realTimeBias.z
            )
        }
        player.realTimeMoonPos = realTimeMoonPos
        // Eases the captured shift toward zero. For example, 2.0 at fraction 0.25 gives 1.5. The
        // sign is flipped when it is applied to the camera.
        player.realTimeCameraXShift = cameraXShift + (0.0 - cameraXShift) * factor
        player.camera.setShift(-player.realTimeCameraXShift, 0.0)

        run {
            val lightEuler = player.lightTransForm(player.realTimeLightEuler)
            player.lm.setDirection(
                player.lm.getInstance(player.light),
                lightEuler.x,
                lightEuler.y,
                lightEuler.z
            )
        }
        run {
            val lhm = translation(player.realTimeMoonPos)
            val rhm = player.lhToRh(lhm)
            player.tm.setTransform(
                player.tm.getInstance(
                    player.planet
                ),
                transpose(rhm).toFloatArray()
            )
        }
        run {
            val equilibriurm = rotation(player.realTimeMoonEuler, RotationsOrder.YXZ)
            val scalem = scale(Float3(0.01f))
            // Scale is applied to the vertices before the YXZ rotation, so the 0.01 scale does not
            // change the rotation axes.
            val lhm = equilibriurm.times(scalem)
            val rhm = player.lhToRh(lhm)
            player.tm.setTransform(
                player.tm.getInstance(
                    player.sphere
                ),
                transpose(rhm).toFloatArray()
            )
        }
        // Part alpha is left untouched on the first home transition. targetPart must index a
        // filled slot of partMaterials, or the !! throws.
        if (!player.isFirstHomeTrans) {
            val realTimeAlpha = partAlpha + (player.minPartAlpha - partAlpha) * factor
            player.partMaterials[player.targetPart]!!.setParameter("alpha", realTimeAlpha)
            player.realTimePartAlpha = realTimeAlpha
        }
        // Fov, camera Z, sky, state and dark values all ease from their captured start toward the
        // fixed lock targets, in the same frame as the pose.
        player.realTimeFov = fov + (player.lockFov - fov) * factor
        player.realTimeCameraPosZ = cameraPosZ + factor * (player.startCameraPosZ - cameraPosZ)
        val realTimeSkyValue = skyValue + (player.maxSkyValue - skyValue) * factor
        player.skyPlaneMaterialInstance.setParameter("skyValue", realTimeSkyValue)
        player.realTimeSkyValue = realTimeSkyValue
        player.realTimeStateValue = stateValue + (player.lockStateValue - stateValue) * factor
        player.materialInstance.setParameter("stateValue", player.realTimeStateValue)
        player.atomMaterialInstance.setParameter("stateValue", player.realTimeStateValue)
        player.realTimeDarkValue = darkValue + factor * (player.lockDarkValue - darkValue)
        player.materialInstance.setParameter("darkValue", player.realTimeDarkValue)
        val sizewh = player.realWidthAndHeightPixels
        // Aspect ratio is width over height. For example, 1080 x 2400 gives 0.45.
        val ratio = (sizewh.first * 1.0 / sizewh.second).toDouble()
        player.camera.setProjection(
            player.realTimeFov,
            ratio,
            0.3,
            1000.0,
            Camera.Fov.VERTICAL
        )
        // The camera sits on the Z axis at realTimeCameraPosZ, faces toward z = 1 and keeps +Y up.
        player.camera.lookAt(0.0, 0.0, player.realTimeCameraPosZ, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)
    }

    // -----------------------------Home相关的动画-------------------------------//
    //  长按移动部件的动画
    // 将进度条线性插值成 xShift
    fun cameraXShiftAnimation(curXShift: Double) {
        // The shift animation only runs in the HOME and FHOME states. In any other state the call
        // does nothing.
        if (!(curMoonState == MoonState.HOME || curMoonState == MoonState.FHOME)) {
            return
        }
        // Old listeners are cleared first, so repeated calls don't stack update lambdas that hold
        // an earlier curXShift.
        animatorProgress.removeAllUpdateListeners()
        animatorProgress.addUpdateListener { v: ValueAnimator ->
            val ratio = v.animatedFraction.toDouble()
            realTimeCameraXShift = curXShift + ratio * (targetCameraXShift - curXShift)
            camera.setShift(-realTimeCameraXShift, 0.0)
        }
        animatorProgress.removeAllListeners()
        animatorProgress.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                isPartMoving = true
                // This drops the pending delayed runnable so it can't fire mid-move. The frame
                // callback is removed before it is posted, so only one stays queued.
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
                // Layers are left alone while animatorHome runs, so this doesn't override that
                // transition's visibility.
                if (!animatorHome.isRunning) {
                    view.setVisibleLayers(
                        0xff,
                        partsLayerMask[targetPart] or moonLayerMask
                    )
                }
                switchLowLoadMode(true)
            }

            override fun onAnimationEnd(animation: Animator) {
                // This must match the name and cookie 2 of the section that was begun, or the
                // trace section stays open.
                Trace.endAsyncSection("Fluency_Test:refresh_rate_range:60", 2);
                // The runnable is posted 10 ms after the move ends and is removed again if a new
                // move starts first.
                mainHandler.postDelayed(runnable, 10)
                isPartMoving = false
            }
        })
        animatorProgress.setDuration(4000)
        animatorProgress.setInterpolator(DecelerateInterpolator())
        animatorProgress.start()
    }

    // 转换到AOD状态的转场动画
    private fun aodTransForm(
        duration: Long, animator: ValueAnimator, endMoonEuler: Float3,
        endMoonPos: Float3, endLightEuler: Float3,
        isSeekBar: Boolean
    ) {
        // This flag is captured by the listener, so the mesh is hidden only on the first start of
        // this call's listener. Each call makes a fresh flag.
        val firstTransFormIShidden = Ref.BooleanRef()
        firstTransFormIShidden.element = false
        val mat = FloatArray(16)
        tm.getTransform(tm.getInstance(mesh.renderable), mat)
        val endMoonQuaternion = Quaternion.fromEuler(endMoonEuler)
        // Start values are snapshotted here because the update lambda overwrites the realTime
        // fields every frame. Lerping from the live fields would compound.
        val startMoonPos = realTimeMoonPos

        val optMoonEuler = optimizeRot(realTimeMoonEuler, endMoonEuler)
        val startMoonQuaternion = Quaternion.fromEuler(optMoonEuler)

        val optLightEuler = optimizeRot(realTimeLightEuler, endLightEuler)
        val startLightQuaternion = Quaternion.fromEuler(optLightEuler)
        val endLightQuaternion = Quaternion.fromEuler(endLightEuler)
        val cameraXShift = realTimeCameraXShift
        val partAlpha = realTimePartAlpha
        val aodFov = aodFov
        val originFov = realTimeFov
        val cameraPosZ = realTimeCameraPosZ
        val skyValue = realTimeSkyValue
        val stateValue = realTimeStateValue
        val darkValue = realTimeDarkValue
        Log.d(
            "MoonMrePlayer",
            "转换到AOD状态-起始位置：" + startMoonPos + "，" + " 终止位置：" + endMoonPos + "，" + " 起始欧垃角：" + optMoonEuler + "，" + " 终止欧拉角：" + endMoonEuler + "，" + " 起始光照欧拉角：" + optLightEuler + "，" + " 终止光照欧拉角: " + endLightEuler + "，起始fov: " + originFov + "，" + " 终止fov：" + aodFov + "，camera起始Z轴位置：" + cameraPosZ + "，" + " camera终止Z轴位置：" + startCameraPosZ
        )
        animator.removeAllUpdateListeners()
        animator.addUpdateListener { v: ValueAnimator ->
            lockTransFormUpdate(
                startMoonQuaternion, endMoonQuaternion, this@MoonMrePlayer,
                startLightQuaternion, endLightQuaternion, isSeekBar, endMoonPos, startMoonPos, cameraXShift,
                partAlpha, originFov, cameraPosZ, skyValue, stateValue, darkValue, v
            )
        }
        animator.removeAllListeners()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                if (!firstTransFormIShidden.element) {
                    mesh.hide()
                    firstTransFormIShidden.element = true
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                view.blendMode = View.BlendMode.TRANSPARENT
                // The end state is LOCK only when starting from FLOCK. Every other state ends as
                // AOD0.
                curMoonState = if (curMoonState == MoonState.FLOCK) {
                    MoonState.LOCK
                } else {
                    MoonState.AOD0
                }
                switchLowLoadMode(false)
            }
        })
        animator.setDuration(duration)
        animator.setInterpolator(Spring())
        // Every other animator is cancelled first so only this one writes the shared realTime
        // fields. A cancel on a running animator also runs its end listeners.
        animatorHomeSet.cancel()
        animatorAway.cancel()
        animatorCome.cancel()
        animatorLock.cancel()
        animatorHome.cancel()
        animatorProgress.cancel()
        animatorAutoRot.cancel()
        animatorZoomOut.cancel()
        animatorZoomIn.cancel()
        animator.start()
    }

}
