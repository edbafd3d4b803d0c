/*
 * Drives MoonMrePlayer around one AOD transform animator: on start it halts the pending runnable,
 * restarts the frame callback, opens async trace section 3 and enters low-load mode. On end it
 * closes both and, unless the shared cancel flag was set, reschedules the runnable.
 */
package com.miui.mrengine

import android.animation.AnimatorListenerAdapter
import android.os.Trace
import kotlin.jvm.internal.Ref

internal class AodTransFormListener(
    private val player: MoonMrePlayer,
    private val isAodCancel: Ref.BooleanRef,
) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: android.animation.Animator) {
        player.resetAnimatorDurationScale()
        player.isLockAutoRunning = false
        player.mainHandler.removeCallbacks(player.runnable)
        // Removing first keeps frameScheduler from being queued twice for the next frame.
        player.choreographer.removeFrameCallback(player.frameScheduler)
        player.choreographer.postFrameCallback(player.frameScheduler)
        Trace.beginAsyncSection("Fluency_Test:refresh_rate_range:120", 3)
        player.switchLowLoadMode(true)
    }

    override fun onAnimationEnd(animation: android.animation.Animator) {
        player.switchLowLoadMode(false)
        Trace.endAsyncSection("Fluency_Test:refresh_rate_range:120", 3)
        // Animator.cancel reports onAnimationCancel before onAnimationEnd, so a cancelled run
        // skips the restart here.
        if (!isAodCancel.element) {
            player.mainHandler.postDelayed(player.runnable, 10L)
            isAodCancel.element = false
        }
    }

    override fun onAnimationCancel(animation: android.animation.Animator) {
        isAodCancel.element = true
    }
}
