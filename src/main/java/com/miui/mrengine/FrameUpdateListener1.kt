package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * Holds the fixed start and end poses for one animator. Each frame it forwards them, together with
 * the animator, to MoonMrePlayer.aodTransFormUpdate.
 */
internal class FrameUpdateListener1(
    private val startRotation: Quaternion,
    private val endRotation: Quaternion,
    private val player: MoonMrePlayer,
    private val startRotation2: Quaternion,
    private val endRotation2: Quaternion,
    private val duration: Double,
    private val scale: Float,
    private val flag: Boolean,
    private val startPosition: Float3,
    private val endPosition: Float3,
    private val startTime: Double,
    private val endTime: Double,
    private val value1: Float,
    private val value2: Float,
    private val value3: Float,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The argument order must match aodTransFormUpdate exactly. Neighbouring arguments share a type,
        // so a swapped pair would still compile.
        MoonMrePlayer.aodTransFormUpdate(
            startRotation, endRotation, player, startRotation2, endRotation2,
            duration, scale, flag, startPosition, endPosition,
            startTime, endTime, value1, value2, value3, animation
        )
    }
}
