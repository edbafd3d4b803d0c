package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import com.google.android.filament.TransformManager
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.transpose
import com.google.android.filament.utils.translation
import com.miui.sample_miui_demo_moon.Mesh
import com.xiaomi.filamentplayer.FilamentPlayer

class MoonMrePlayer : FilamentPlayer() {

    companion object

    private lateinit var view: View
    private lateinit var tm: TransformManager
    private var satellite = 0
    private lateinit var satelliteMesh: Mesh
    /**
     * Read only when picking the home animation durations.
     */
    private var isSatelliteFly = false

    // 卫星入画入画时的动画
    private val animatorSatelliteLockFirst = ValueAnimator.ofFloat(0.0f, 1.0f)
    private val animatorSatelliteLockSecond = ValueAnimator.ofFloat(0.0f, 1.0f)

    // 卫星出画时的动画
    private val animatorSatelliteHomeFirst = ValueAnimator.ofFloat(0.0f, 1.0f)
    private val animatorSatelliteHomeSecond = ValueAnimator.ofFloat(0.0f, 1.0f)

    // 卫星实时状态部分
    private var realTimeMoonPos: Float3
    private var realTimeSatellitePos: Float3 // 卫星本地坐标系局部位置（以卫星坐标系的中心为原点）
    private var realTimeSatelliteRootPos: Float3 // 卫星世界坐标系的最核心位置
    private var realTimeSatelliteEuler: Float3
    private var realTimeSatelliteScale = 0f

    // 卫星进画关键帧数据
    private val satelliteLockKeyPos: Float3
    private val satelliteLockKeyEuler: Float3

    // 卫星入画的终点数据
    private val satelliteLockEndPos: Float3
    private val satelliteLockEndEuler: Float3

    // 卫星锁屏态的关键点位置
    private val satelliteHomeKeyPos: Float3

    // 卫星AOD态的位置信息
    private val satelliteAodPos: Float3
    private val satelliteAodEuler: Float3

    // 卫星的世界坐标系偏移量
    private var realTimeSatellitePosOffset: Float3
    private val satelliteMaxScale: Float
    private val satelliteMinScale: Float

    // 进画时，卫星的入点位置的缩放
    private val satelliteKeyScale: Float

    /**
     * Bit mask handed to setVisibleLayers to select which layers are shown or hidden for the
     * satellite.
     */
    private var satelliteLayerMask = 0

    private fun satelliteLockTransForm(duration1: Long, duration2: Long) {
        // 开始的变换数据
        val startSatellitePos = realTimeSatellitePos
        val keySatellitePos = satelliteLockKeyPos
        // The starting rotation is always satelliteAodEuler, not the current
        // realTimeSatelliteEuler.
        val startSatelliteQuaternion = Quaternion.fromEuler(this.satelliteAodEuler)
        val keySatelliteQuaternion = Quaternion.fromEuler(this.satelliteLockKeyEuler)
        val startSatelliteScale = realTimeSatelliteScale
        val keySatelliteScale = satelliteKeyScale

        // 入画的终点数据
        val endSatellitePos = this.satelliteLockEndPos
        val endSatelliteQuaternion = Quaternion.fromEuler(this.satelliteLockEndEuler)
        val endSatelliteScale = satelliteMaxScale

        val set = AnimatorSet()

        // 生成随机的卫星世界坐标系位置
        this.realTimeSatellitePosOffset =
            Float3(randomFloat(), randomFloat(), randomFloat())

        // 第一段动画：从入点到关键帧
        animatorSatelliteLockFirst.removeAllUpdateListeners()
        animatorSatelliteLockFirst.addUpdateListener {
            // animatedFraction is already passed through the interpolator. For example, with start
            // scale 0.2, key scale 0.6 and fraction 0.5, the scale is 0.2 + 0.4 * 0.5 = 0.4.
            val lastFrac = animatorSatelliteLockFirst.animatedFraction

            // 1.缩放的处理
            val realTimeScale =
                startSatelliteScale + (keySatelliteScale - startSatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = keySatellitePos.x - startSatellitePos.x
            val yLinear = keySatellitePos.y - startSatellitePos.y
            val zLinear = keySatellitePos.z - startSatellitePos.z

            // 实际上，真正的卫星的坐标点 = 局部模型位置 + 世界位置（更准确来说，世界位置是相对于月亮的坐标系的位置）
            // 就像人体似的，有大循环和小循环一样。局部模型位置相当于小循环，世界位置相当于大循环
            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                startSatellitePos.x + localSatelliteXLinearPos,
                startSatellitePos.y + localSatelliteYLinearPos,
                startSatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            // 3.旋转的处理
            val realTimeSatelliteQuaternion =
                slerp(startSatelliteQuaternion, keySatelliteQuaternion, lastFrac)
            this.realTimeSatelliteEuler = realTimeSatelliteQuaternion.toEulerAngles()

            // 处理实际的世界坐标系位置
            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            val realTimeRot = rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)
            val realxkdfjkdf = translation(localRealTimeSatellitePos)
            val realTimeScaleMatrix = scale(Float3(this.realTimeSatelliteScale))
            // Scale is applied first, then rotation, then translation, so resizing or turning the
            // satellite never moves its local position. The result goes through lhToRh and is
            // transposed before toFloatArray; changing that order changes what setTransform
            // receives.
            val transformMatrix = realxkdfjkdf * realTimeRot * realTimeScaleMatrix
            val transMatrix = transpose(lhToRh(transformMatrix))
            tm.setTransform(
                tm.getInstance(satelliteMesh.renderable),
                transMatrix.toFloatArray(),
            )
        }

        // 第二段动画：从关键帧到终点
        animatorSatelliteLockSecond.removeAllUpdateListeners()
        animatorSatelliteLockSecond.addUpdateListener {
            val lastFrac = animatorSatelliteLockSecond.animatedFraction

            val realTimeScale =
                startSatelliteScale + (endSatelliteScale - keySatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = endSatellitePos.x - keySatellitePos.x
            val yLinear = endSatellitePos.y - keySatellitePos.y
            val zLinear = endSatellitePos.z - keySatellitePos.z

            // 实际上，真正的卫星的坐标点 = 局部模型位置 + 世界位置（更准确来说，世界位置是相对于月亮的坐标系的位置）
            // 就像人体似的，有大循环和小循环一样。局部模型位置相当于小循环，世界位置相当于大循环
            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                keySatellitePos.x + localSatelliteXLinearPos,
                keySatellitePos.y + localSatelliteYLinearPos,
                keySatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            // 3.旋转的处理
            val realTimeSatelliteQuaternion =
                slerp(endSatelliteQuaternion, keySatelliteQuaternion, lastFrac)
            this.realTimeSatelliteEuler = realTimeSatelliteQuaternion.toEulerAngles()

            // 处理实际的世界坐标系位置
            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            val realTimeRot = rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)
            val realxkdfjkdf = translation(localRealTimeSatellitePos)
            val realTimeScaleMatrix = scale(Float3(this.realTimeSatelliteScale))
            val transformMatrix = realxkdfjkdf * realTimeRot * realTimeScaleMatrix
            val transMatrix = transpose(lhToRh(transformMatrix))
            tm.setTransform(
                tm.getInstance(this.satelliteMesh.renderable),
                transMatrix.toFloatArray(),
            )
        }

        animatorSatelliteLockFirst.removeAllListeners()
        animatorSatelliteLockFirst.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                // setVisibleLayers(mask, 0) clears the satellite layer bits, so the satellite is
                // hidden for the whole first stage. The second stage sets them with 0xFF and it
                // appears from there on.
                view.setVisibleLayers(this@MoonMrePlayer.satelliteLayerMask, 0)
            }
        })

        animatorSatelliteLockSecond.removeAllListeners()
        animatorSatelliteLockSecond.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                view.setVisibleLayers(this@MoonMrePlayer.satelliteLayerMask, 0xFF)
            }

            // Android also calls onAnimationEnd after cancel(), so satelliteRot runs even when the
            // sequence is cut short.
            override fun onAnimationEnd(animation: Animator) {
                // 结束后执行卫星的自转逻辑
                satelliteRot()
            }
        })

        animatorSatelliteLockFirst.apply {
            duration = duration1
            interpolator = AccelerateInterpolator()
        }

        animatorSatelliteLockSecond.apply {
            duration = duration2
            // A factor below 1 eases out more gently than the default. Progress is 1 - (1 -
            // t)^1.3, so at t = 0.5 it is about 0.59 instead of 0.75.
            interpolator = DecelerateInterpolator(0.65f)
        }

        // The second stage starts only after the first ends, so the satellite becomes visible
        // exactly at the key pose.
        set.playSequentially(animatorSatelliteLockFirst, animatorSatelliteLockSecond)
        set.start()
    }

    /**
     * Moves the satellite back to the AOD pose through satelliteHomeKeyPos. Rotation is not
     * interpolated here: the last realTimeSatelliteEuler is held, and the offset from the last
     * lock-in is reused.
     */
    private fun satelliteHomeTransForm() {
        val startSatellitePos = this.realTimeSatellitePos // 卫星待机动画起点（实时）
        val keySatellitePos = this.satelliteHomeKeyPos // 卫星待机动画关键点位置
        val endSatellitePos = this.satelliteAodPos // 卫星AOD态的位置信息
        // Start scale and position are snapshots of the current state, so the home move can begin
        // from any point of a lock-in.
        val startSatelliteScale = realTimeSatelliteScale // 卫星待机动画起点缩放（实时）
        val keySatelliteScale = satelliteKeyScale // 卫星待机动画关键点缩放
        val endSatelliteScale = satelliteMinScale // 卫星AOD态的缩放信息

        val set = AnimatorSet()

        // 第一段动画：从当前实时位置到关键帧
        animatorSatelliteHomeFirst.removeAllUpdateListeners()
        animatorSatelliteHomeFirst.addUpdateListener {
            val lastFrac = animatorSatelliteHomeFirst.animatedFraction

            // 1.缩放的处理
            val realTimeScale = startSatelliteScale + (keySatelliteScale - startSatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = keySatellitePos.x - startSatellitePos.x
            val yLinear = keySatellitePos.y - startSatellitePos.y
            val zLinear = keySatellitePos.z - startSatellitePos.z

            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                startSatellitePos.x + localSatelliteXLinearPos,
                startSatellitePos.y + localSatelliteYLinearPos,
                startSatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            tm.setTransform(
                tm.getInstance(satelliteMesh.renderable),
                transpose(lhToRh(translation(localRealTimeSatellitePos).times(rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)).times(scale(Float3(this.realTimeSatelliteScale)))))
                    .toFloatArray(),
            )
        }

        // 第二段动画：从关键帧到AOD态位置
        animatorSatelliteHomeSecond.removeAllUpdateListeners()
        animatorSatelliteHomeSecond.addUpdateListener {
            val lastFrac = animatorSatelliteHomeSecond.animatedFraction

            // 1.缩放的处理
            val realTimeScale = keySatelliteScale + (endSatelliteScale - keySatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = endSatellitePos.x - keySatellitePos.x
            val yLinear = endSatellitePos.y - keySatellitePos.y
            val zLinear = endSatellitePos.z - keySatellitePos.z

            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                keySatellitePos.x + localSatelliteXLinearPos,
                keySatellitePos.y + localSatelliteYLinearPos,
                keySatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            tm.setTransform(
                tm.getInstance(satelliteMesh.renderable),
                transpose(lhToRh(translation(realTimeSatellitePos).times(rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)).times(scale(Float3(this.realTimeSatelliteScale)))))
                    .toFloatArray(),
            )
        }

        // 根据是否在飞行动画中设置动画时长
        animatorSatelliteHomeFirst.duration = if (isSatelliteFly) {
            600L
        } else {
            0L
        }
        animatorSatelliteHomeSecond.duration = if (isSatelliteFly) {
            600L
        } else {
            0L
        }
        // An interpolator set on an AnimatorSet is applied to every child animator. That is the
        // only easing the home animators receive.
        set.interpolator = Spring()
        set.playSequentially(animatorSatelliteHomeFirst, animatorSatelliteHomeSecond)

        set.removeAllListeners()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
            }

            override fun onAnimationEnd(animation: Animator) {
                // The satellite layer is hidden once the home sequence ends, including after a
                // cancel.
                view.setVisibleLayers(this@MoonMrePlayer.satelliteLayerMask, 0)
            }
        })
        set.start()
    }
}
