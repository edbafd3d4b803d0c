package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * The order differs from FrameUpdateListener1: flag and the positions come before duration and
 * scale.
 */
internal class FrameUpdateListener2(
    private val startRotation: Quaternion,
    private val endRotation: Quaternion,
    private val player: MoonMrePlayer,
    private val startRotation2: Quaternion,
    private val endRotation2: Quaternion,
    private val flag: Boolean,
    private val fromPosition: Float3,
    private val toPosition: Float3,
    private val duration: Double,
    private val scale: Float,
    private val startTime: Double,
    private val endTime: Double,
    private val value1: Float,
    private val value2: Float,
    private val value3: Float,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // This must match lockTransFormUpdate's parameter order, not aodTransFormUpdate's, even though the
        // field types overlap.
        MoonMrePlayer.lockTransFormUpdate(
            startRotation, endRotation, player, startRotation2, endRotation2,
            flag, fromPosition, toPosition, duration, scale,
            startTime, endTime, value1, value2, value3, animation
        )
    }
}
