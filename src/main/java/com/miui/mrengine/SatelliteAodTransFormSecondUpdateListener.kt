/*
 * Forwards each frame of one animator to MoonMrePlayer.satelliteAodTransFormSecondUpdate, along
 * with the fixed from/to pose and value the listener was built with.
 */
package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion

/**
 * Same fields as SatelliteAodTransFormFirstUpdateListener; only the target differs, so the
 * two are not interchangeable.
 */
internal class SatelliteAodTransFormSecondUpdateListener(
    private val fromPosition: Float3,
    private val toPosition: Float3,
    private val player: MoonMrePlayer,
    private val fromRotation: Quaternion,
    private val toRotation: Quaternion,
    private val fromValue: Float,
    private val toValue: Float,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Arguments follow satelliteAodTransFormSecondUpdate's order; swapping same-typed
        // neighbours such as fromValue and toValue still compiles.
        MoonMrePlayer.satelliteAodTransFormSecondUpdate(
            fromPosition, toPosition, player,
            fromRotation, toRotation, fromValue, toValue, animation
        )
    }
}
