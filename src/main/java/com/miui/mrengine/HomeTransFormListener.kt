/*
 * Ties MoonMrePlayer to the home transform animator: on start it halts the pending runnable,
 * restarts the frame callback, clears isLockAutoRunning, opens async trace section 4 and enters
 * low-load mode. On end it closes that section and reschedules the runnable after 10 ms only when
 * the run was not cancelled, no part is moving and preview is off.
 */
package com.miui.mrengine

import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.os.Trace
import kotlin.jvm.internal.Ref

internal class HomeTransFormListener(
    private val player: MoonMrePlayer,
    private val isHomeCancel: Ref.BooleanRef,
    private val animatorSetFly: AnimatorSet,
) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: android.animation.Animator) {
        player.resetAnimatorDurationScale()
        player.isLockAutoRunning = false
        player.mainHandler.removeCallbacks(player.runnable)
        player.choreographer.removeFrameCallback(player.frameScheduler)
        player.choreographer.postFrameCallback(player.frameScheduler)
        Trace.beginAsyncSection("Fluency_Test:refresh_rate_range:120", 4)
        player.switchLowLoadMode(true)
    }

    override fun onAnimationEnd(animation: android.animation.Animator) {
        // Cookie 4 pairs this end with the begin in onAnimationStart.
        Trace.endAsyncSection("Fluency_Test:refresh_rate_range:120", 4)
        if (!isHomeCancel.element && !player.isPartMoving && !player.isPreview) {
            player.mainHandler.postDelayed(player.runnable, 10L)
            isHomeCancel.element = false
        }
    }

    override fun onAnimationCancel(animation: android.animation.Animator) {
        isHomeCancel.element = true
        if (!player.isPreview) animatorSetFly.cancel()
    }
}
