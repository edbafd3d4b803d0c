package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * Holds the fixed start and end poses for one animator. Each frame it forwards them, together with
 * the animator, to MoonMrePlayer.aodTransFormUpdate.
 */
internal class AodTransFormUpdateListener(
    private val startRotation: Quaternion,
    private val endRotation: Quaternion,
    private val player: MoonMrePlayer,
    private val startLightRotation: Quaternion,
    private val endLightRotation: Quaternion,
    private val startCameraXShift: Double,
    private val startPartAlpha: Float,
    private val isSeekBar: Boolean,
    private val endPosition: Float3,
    private val startPosition: Float3,
    private val startFov: Double,
    private val startCameraPosZ: Double,
    private val startSkyValue: Float,
    private val startStateValue: Float,
    private val startDarkValue: Float,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The argument order must match aodTransFormUpdate exactly. Neighbouring arguments share a type,
        // so a swapped pair would still compile.
        MoonMrePlayer.aodTransFormUpdate(
            startRotation, endRotation, player, startLightRotation, endLightRotation,
            startCameraXShift, startPartAlpha, isSeekBar, endPosition, startPosition,
            startFov, startCameraPosZ, startSkyValue, startStateValue, startDarkValue, animation
        )
    }
}
