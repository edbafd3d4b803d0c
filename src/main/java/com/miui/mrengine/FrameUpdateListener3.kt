package com.miui.mrengine

import android.animation.ValueAnimator
import kotlin.jvm.internal.Ref

/**
 * value1Ref and value2Ref are shared mutable holders. Any write made through them is visible to
 * whoever created them.
 */
internal class FrameUpdateListener3(
    private val player: MoonMrePlayer,
    private val startValue: Double,
    private val value1Ref: Ref.DoubleRef,
    private val endValue: Double,
    private val value2Ref: Ref.DoubleRef,
    private val delta: Double,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        MoonMrePlayer.homeTransFormCameraUpdate(
            player, startValue, value1Ref, endValue, value2Ref, delta, animation
        )
    }
}
