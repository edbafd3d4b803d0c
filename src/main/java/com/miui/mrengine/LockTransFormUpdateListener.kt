package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * The order differs from AodTransFormUpdateListener: isSeekBar and the positions come before the
 * camera shift and the part alpha.
 */
internal class LockTransFormUpdateListener(
    private val startRotation: Quaternion,
    private val endRotation: Quaternion,
    private val player: MoonMrePlayer,
    private val startLightRotation: Quaternion,
    private val endLightRotation: Quaternion,
    private val isSeekBar: Boolean,
    private val endPosition: Float3,
    private val startPosition: Float3,
    private val startCameraXShift: Double,
    private val startPartAlpha: Float,
    private val startFov: Double,
    private val startCameraPosZ: Double,
    private val startSkyValue: Float,
    private val startStateValue: Float,
    private val startDarkValue: Float,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // This must match lockTransFormUpdate's parameter order, not aodTransFormUpdate's, even though the
        // field types overlap.
        MoonMrePlayer.lockTransFormUpdate(
            startRotation, endRotation, player, startLightRotation, endLightRotation,
            isSeekBar, endPosition, startPosition, startCameraXShift, startPartAlpha,
            startFov, startCameraPosZ, startSkyValue, startStateValue, startDarkValue, animation
        )
    }
}
