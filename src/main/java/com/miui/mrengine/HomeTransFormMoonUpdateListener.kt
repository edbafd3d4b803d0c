package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * The field order differs from AodTransFormUpdateListener: the positions sit between the two
 * rotation pairs, and partIdx is an Int.
 */
internal class HomeTransFormMoonUpdateListener(
    private val startRotation: Quaternion,
    private val endRotation: Quaternion,
    private val player: MoonMrePlayer,
    private val startPosition: Float3,
    private val endPosition: Float3,
    private val startLightRotation: Quaternion,
    private val endLightRotation: Quaternion,
    private val startCameraXShift: Double,
    private val startPartAlpha: Float,
    private val startStateValue: Float,
    private val startPartLightPower: Float,
    private val partIdx: Int,
    private val startDarkValue: Float,
    private val startFov: Double,
    private val aspect: Double,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The order follows homeTransFormMoonUpdate. With three Floats and two Doubles in a row, a swap
        // compiles silently.
        MoonMrePlayer.homeTransFormMoonUpdate(
            startRotation, endRotation, player, startPosition, endPosition,
            startLightRotation, endLightRotation, startCameraXShift, startPartAlpha, startStateValue,
            startPartLightPower, partIdx, startDarkValue, startFov, aspect, animation
        )
    }
}
