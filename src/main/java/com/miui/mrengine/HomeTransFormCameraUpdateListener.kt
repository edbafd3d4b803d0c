package com.miui.mrengine

import android.animation.ValueAnimator
import kotlin.jvm.internal.Ref

/**
 * curCameraPosZ and curCameraFov are shared holders. Any write made through them is visible to
 * whoever created them.
 */
internal class HomeTransFormCameraUpdateListener(
    private val player: MoonMrePlayer,
    private val startCameraPosZ: Double,
    private val curCameraPosZ: Ref.DoubleRef,
    private val startFov: Double,
    private val curCameraFov: Ref.DoubleRef,
    private val aspect: Double,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        MoonMrePlayer.homeTransFormCameraUpdate(
            player, startCameraPosZ, curCameraPosZ, startFov, curCameraFov, aspect, animation
        )
    }
}
