package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * Holds the fixed from/to position, rotation and value for one animator and forwards them to
 * satelliteAodTransFormFirstUpdate on every frame.
 */
internal class SatelliteAodTransFormFirstUpdateListener(
    private val fromPosition: Float3,
    private val toPosition: Float3,
    private val player: MoonMrePlayer,
    private val fromRotation: Quaternion,
    private val toRotation: Quaternion,
    private val fromValue: Float,
    private val toValue: Float,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The order follows satelliteAodTransFormFirstUpdate. Same-typed pairs can be swapped without a compile
        // error.
        MoonMrePlayer.satelliteAodTransFormFirstUpdate(
            fromPosition, toPosition, player,
            fromRotation, toRotation, fromValue, toValue, animation
        )
    }
}
