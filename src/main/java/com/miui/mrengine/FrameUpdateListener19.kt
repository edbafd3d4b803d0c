package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * The field order differs from FrameUpdateListener1: the positions sit between the two rotation
 * pairs, and count is an Int.
 */
internal class FrameUpdateListener19(
    private val startRotation: Quaternion,
    private val endRotation: Quaternion,
    private val player: MoonMrePlayer,
    private val startPosition: Float3,
    private val endPosition: Float3,
    private val startRotation2: Quaternion,
    private val endRotation2: Quaternion,
    private val duration: Double,
    private val scale1: Float,
    private val scale2: Float,
    private val scale3: Float,
    private val count: Int,
    private val value: Float,
    private val time1: Double,
    private val time2: Double,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The order follows homeTransFormMoonUpdate. With three Floats and two Doubles in a row, a swap
        // compiles silently.
        MoonMrePlayer.homeTransFormMoonUpdate(
            startRotation, endRotation, player, startPosition, endPosition,
            startRotation2, endRotation2, duration, scale1, scale2, scale3,
            count, value, time1, time2, animation
        )
    }
}
