package com.miui.mrengine

import android.animation.ValueAnimator
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.google.android.filament.TransformManager
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.xiaomi.filamentplayer.FilamentPlayer
import kotlin.math.pow
import kotlin.random.Random

/**
 * Drives the moon scene from string events sent through sendMessage.
 */
class MoonMrePlayer : FilamentPlayer() {

    companion object {
        private const val TAG = "MoonMrePlayer"
    }

    internal lateinit var mainHandler: Handler

    private lateinit var view: View
    private lateinit var tm: TransformManager
    private var planet = 0
    private var targetPart = 0

    /**
     * AOD0..AOD2 are the three AOD positions. F-prefixed states come from Force events.
     */
    enum class MoonState {
        AOD0, AOD1, AOD2,
        FAOD, FLOCK, FStaticLock,
        AODOFF, LOCK, HOME, FHOME, PHRASE
    }

    private lateinit var curMoonState: MoonState
    private lateinit var prevMoonState: MoonState
    private var isSatelliteFly = false
    private var refresh = 0
    private var widthPixels = 0.0
    private var heightPixels = 0.0

    private var preHomePhrase = 0
    private var curHomePhrase = 0
    private var prevLockPhraseIndex = 0
    /**
     * Separate animators let the AOD, lock and home transitions be driven on their own. The Land
     * handling reads animatorHome's fraction and duration.
     */
    private val animatorLock: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAod: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animatorHome: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    // real time moon pos
    private var realTimeMoonPos: Float3
    private var realTimeMoonEuler: Float3

    // AOD transform
    private var aodMoonEuler: Float3
    private var aodLightEuler: Float3
    private var lockPhrase: Array<MoonPhrase>

    //与aod相关的各分辨率点位配置
    private val moonPosAOD0: Float3
    private val moonPosAOD1: Float3
    private val moonPosAOD2: Float3
    private val moonPosAOD0MidResolution: Float3
    private val moonPosAOD1MidResolution: Float3
    private val moonPosAOD2MidResolution: Float3
    private val moonPosAOD0HighResolution: Float3
    private val moonPosAOD1HighResolution: Float3
    private val moonPosAOD2HighResolution: Float3

    private var prevLandEvent: String? = null

    //目前显示在桌面上的月球
    private var moonLayerMask: Int
    private var skyLayerMask: Int
    private var satelliteLayerMask: Int
    private var partsLayerMask: IntArray

    //与Offset事件相关的数据
    private val maxXShift: Float
    private var targetCameraXShift = 0.0
    private val runnablePart: Runnable

    /**
     * aod偏移量，来自AODOffset事件，除以屏幕高度后用于计算月球y坐标
     */
    private var aodOffsetY = 0.0f

    /**
     * prevAodOffsetEvent 用于记录滑动条上一次滑动事件
     */
    private var prevAodOffsetEvent: String? = null

    /**
     * 根据事件切换月球在AOD、锁屏、桌面之间的状态与动画
     */
    override fun sendMessage(event: String) {
        Log.d(TAG, "mreSendMessage-event: $event")
        // The second element of the pair is taken as screen height.
        val screenHeight = getRealWidthAndHeightPixels().run {
            second
        }
        // "ForceStaticAODOffset_" also enters here through the ForceStaticAOD prefix.
        if (event.startsWith("AOD") || event.startsWith("ForceStaticAOD")) {
            view.setVisibleLayers(partsLayerMask[targetPart] or moonLayerMask or skyLayerMask, 0xff)
            // ForceStatic variants jump with zero duration. Plain AOD events animate over 1.5 s.
            val duration = if (event.startsWith("ForceStaticAOD")) 0L else 1_500L
            when {
                // Bare "AOD" always moves to the base AOD1 position with animation, whatever the
                // resolution or current state.
                TextUtils.equals(event, "AOD") -> {
                    view.setVisibleLayers(
                        partsLayerMask[targetPart] or moonLayerMask or skyLayerMask,
                        0xff
                    )
                    curMoonState = MoonState.AOD1
                    aodTransForm(1_500L, animatorAod, aodMoonEuler, moonPosAOD1, aodLightEuler, false)
                    satelliteAodTransForm()
                }
                event.endsWith("_0") -> {
                    // Skips the transition when already in this AOD state, so repeated events
                    // don't restart the animation.
                    if (curMoonState != MoonState.AOD0) {
                        when {
                            // Heights are tested from highest threshold down: above 3000 uses the
                            // high-resolution points, above 2600 the mid ones, and anything else
                            // the base ones.
                            screenHeight > 3000 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD0HighResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            screenHeight > 2600 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD0MidResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            else -> {
                                aodTransForm(duration, animatorAod, aodMoonEuler, moonPosAOD0, aodLightEuler, false)
                            }
                        }
                        satelliteAodTransForm()
                        curMoonState = MoonState.AOD0
                    }
                }
                event.endsWith("_1") -> {
                    if (curMoonState != MoonState.AOD1) {
                        when {
                            screenHeight > 3000 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD1HighResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            screenHeight > 2600 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD1MidResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            else -> {
                                aodTransForm(duration, animatorAod, aodMoonEuler, moonPosAOD1, aodLightEuler, false)
                            }
                        }
                        satelliteAodTransForm()

                        curMoonState = MoonState.AOD1
                    }
                }
                event.endsWith("_2") -> {
                    if (curMoonState != MoonState.AOD2) {
                        when {
                            screenHeight > 3000 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD2HighResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            screenHeight > 2600 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD2MidResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            else -> {
                                aodTransForm(duration, animatorAod, aodMoonEuler, moonPosAOD2, aodLightEuler, false)
                            }
                        }
                        satelliteAodTransForm()
                        curMoonState = MoonState.AOD2
                    }
                }
                event.startsWith("AODOffset") || event.startsWith("ForceStaticAODOffset_") -> {
                    if (curMoonState == MoonState.FLOCK) {
                        //若当前状态为FLOCK，则不响应滑动条事件
                        Log.d(TAG, "EVENT_AOD_OFFSET: AOD未开启，不响应指令")
                        // Returns before prevAodOffsetEvent is recorded, so offsets sent during
                        // FLOCK are dropped, not kept.
                        return
                    }
                    // AOD相比HOME模块使用简单，直接设置moon pos即可，点位、动画控制都不用。
                    // 记录滑动条最新事件
                    prevAodOffsetEvent = event
                    val dataStr = event.split("_")
                    val screenY = getRealWidthAndHeightPixels().run {
                        second
                    }
                    // The offset is the third underscore-separated field. Fewer fields throw
                    // IndexOutOfBoundsException, and a non-numeric value throws
                    // NumberFormatException.
                    aodOffsetY = dataStr[2].toFloat()
                    // t is the offset as a fraction of screen height. The quadratic fits below
                    // give the moon's y per resolution. In the default branch, t = 0.5 gives
                    // -1.178*0.25 - 6.015*0.5 + 3.383 ≈ 0.081, and t = 0 gives 3.383.
                    val t = aodOffsetY / screenY
                    Log.d(TAG, "screenY: $screenY")
                    Log.d(TAG, "aodOffsetY: $aodOffsetY")
                    when {
                        screenHeight > 3000 -> {
                            //高分辨率处理
                            realTimeMoonPos.y =
                                0.919f * t.toDouble().pow(2).toFloat() - 8.18f * t + 4.170f
                        }
                        screenHeight > 2600 -> {
                            //中分辨率处理
                            realTimeMoonPos.y =
                                1.384f * t.toDouble().pow(2).toFloat() - 8.55f * t + 4.086f
                        }
                        else -> {
                            realTimeMoonPos.y =
                                -1.178f * t.toDouble().pow(2).toFloat() - 6.015f * t + 3.383f
                        }
                    }
                    Log.d(TAG, "realTimeMoonPos: ${realTimeMoonPos.y}")
                    // The position is written straight to the transform with no animator, so the
                    // moon jumps to the new y at once.
                    tm.setTransform(
                        tm.getInstance(planet),
                        transpose(lhToRh(translation(realTimeMoonPos))).toFloatArray()
                    )
                }
                else -> {
                    Log.d(TAG, "mreSendMessage: no event match with AOD event!")
                    return
                }
            }
        } else if (TextUtils.equals(event, "ForceStaticLock")) {
            checkAndExitLowMemory()
            // The state is recorded before curMoonState is overwritten below.
            prevMoonState = curMoonState
            // Repeated ForceStaticLock events keep the same phrase index. A new random one is
            // drawn only when coming from another state.
            prevLockPhraseIndex = if (curMoonState != MoonState.FStaticLock) {
                // Random.nextInt throws IllegalArgumentException if lockPhrase is empty.
                Random.nextInt(0, lockPhrase.size)
            } else {
                prevLockPhraseIndex
            }
            lockTransForm(prevLockPhraseIndex, animatorLock, 0L, false)
            curMoonState = MoonState.FStaticLock

            // Started only after lockTransForm is given the chosen index and zero duration.
            animatorLock.start()
        } else if (TextUtils.equals(event, "ForceLock")) {
            checkAndExitLowMemory()
            prevMoonState = curMoonState
            if (curMoonState != MoonState.FLOCK) {
                view.setVisibleLayers(moonLayerMask or skyLayerMask, 0xff)
                val lockPhraseIdx = Random.nextInt(0, lockPhrase.size)
                prevLockPhraseIndex = lockPhraseIdx
                lockTransForm(prevLockPhraseIndex, animatorLock, 0L, false)
                animatorLock.start()

                // 幸运卫星出现(lock fly)
                if (lockPhraseIdx in 5..9 || Random.nextInt(0, 3) != 0) {
                    //消除彩蛋卫星
                    view.setVisibleLayers(
                        satelliteLayerMask,
                        0
                    )
                    isSatelliteFly = false
                } else {
                    isSatelliteFly = true
                    satelliteLockTransForm(0L, 0L)
                }
            } else {
                // A repeated ForceLock while already in FLOCK keeps the current phrase and resumes
                // rotation instead of drawing a new one.
                resume()
                autoRot()
                if (isSatelliteFly) {
                    satelliteRot()
                }
            }

            curMoonState = MoonState.FLOCK
        } else if (TextUtils.equals(event, "ForceStaticDesk")) {
            curMoonState = MoonState.HOME
            homeTransForm(0L, animatorHome, realTimeMoonEuler, curHomePhrase)
        } else if (event.startsWith("Desk")) {
            if (curMoonState != MoonState.HOME) {
                homeTransForm(1_500L, animatorHome, realTimeMoonEuler, curHomePhrase)
                satelliteHomeTransForm()
                curMoonState = MoonState.HOME
            }
        } else if (TextUtils.equals(event, "Lock")) {
            checkAndExitLowMemory()
            view.setVisibleLayers(partsLayerMask[targetPart] or moonLayerMask or skyLayerMask, 0xff)
            val lockPhraseIdx = Random.nextInt(0, lockPhrase.size)
            // Lock is ignored while in LOCK or FLOCK. The layers are still set and an index is
            // still drawn before this check.
            if (curMoonState != MoonState.LOCK && curMoonState != MoonState.FLOCK) {
                curMoonState = MoonState.LOCK
                lockTransForm(lockPhraseIdx, animatorLock, 1_500L, false)
                // 幸运卫星出现
                if (lockPhraseIdx in 5..9 || Random.nextInt(0, 3) != 0) {
                    //消除彩蛋卫星
                    view.setVisibleLayers(
                        satelliteLayerMask,
                        0
                    )
                    isSatelliteFly = false
                } else {
                    isSatelliteFly = true
                    satelliteLockTransForm(100L, 1400L)
                }
                animatorLock.start()
            }
        } else if (event.startsWith("Refresh_")) {
            // "Refresh_" is 8 characters, so "Refresh_120" stores 120. A non-numeric tail throws.
            refresh = event.subSequence(8, event.length).toString().toInt()
        } else if (event.startsWith("SysRes_")) {
            val dataStr = event.split("_")
            widthPixels = dataStr[1].toDouble()
            heightPixels = dataStr[2].toDouble()
        } else if (TextUtils.equals(event, "ForceLand")) {
            homeTransForm(0L, animatorHome, realTimeMoonEuler, curHomePhrase)
            curMoonState = MoonState.HOME
        } else if (event.startsWith("Phrase_")) {
            // Only the stored AOD rotations change here. They take effect on the next AOD
            // transition.
            val phrase = event.substringAfter("Phrase_").toInt().toFloat()
            aodMoonEuler = phraseChangeMoonDirection(phrase)
            aodLightEuler = phraseChangeLightDirection(phrase)
        } else if (event.startsWith("Land_")) {
            val dataStr = event.split("_")
            preHomePhrase = curHomePhrase
            // The second field is the home phrase. The previous one is kept in preHomePhrase
            // before it is overwritten.
            curHomePhrase = dataStr[1].toInt()
            val realAspect = getRealWidthAndHeightPixels().run {
                first.toDouble() / second
            }
            when {
                // Duplicate Land events are skipped. In preview, a running home animation is
                // allowed to finish first: with 1500 ms duration at fraction 0.4, the switch runs
                // 900 ms later.
                prevLandEvent != event && (curMoonState == MoonState.HOME || curMoonState == MoonState.FHOME) -> {
                    prevLandEvent = event
                    if (isPreview) {
                        if (animatorHome.isRunning) {
                            val remainLandAnimTime =
                                ((1 - animatorHome.animatedFraction) * animatorHome.duration).toLong()
                            mainHandler.postDelayed(
                                {
                                    landSwitchAnim(realAspect)
                                },
                                remainLandAnimTime
                            )
                        } else {
                            landSwitchAnim(realAspect)
                        }
                    } else {
                        homeTransForm(0L, animatorHome, realTimeMoonEuler, curHomePhrase)
                    }
                }
                // Outside HOME/FHOME the event is only remembered, so the same Land event later in
                // HOME is treated as a duplicate.
                prevLandEvent != event -> {
                    prevLandEvent = event
                }
                else -> {
                    // In preview a repeated Land event returns early.
                    if (isPreview) return
                }
            }
        } else if (event.startsWith("Offset_")) {
            // The value is a percentage of maxXShift. "Offset_50" gives half of maxXShift, and 100
            // gives all of it.
            targetCameraXShift = (event.subSequence(7, event.length).toString().toDouble()) * maxXShift / 100
            // runnablePart posted at 2 ms runs before this 8 ms removal. The removal clears any
            // runnablePart still queued at that moment.
            mainHandler.postDelayed({
                mainHandler.removeCallbacks(runnablePart)
            }, 8)
            mainHandler.postDelayed(runnablePart, 2)
        } else if (event.startsWith("IsPreview_")) {
            // Any suffix other than "true" turns preview off.
            isPreview = event.endsWith("true")
            Log.d(TAG, "mreSendMessage: isPreview ---- $isPreview")
        } else if (event.startsWith("IsPowerSaveMode_")) {
            // Any suffix other than "true" turns power-save mode off.
            isPowerSaveMode = event.endsWith("true")
            Log.d(TAG, "mreSendMessage: IsPowerSaveMode ---- $isPowerSaveMode")
        } else {
            Log.d(TAG, "mreSendMessage: no event match!")
        }
    }

}
