/*
 * Runs MoonMrePlayer through the lock transform animator with the same start steps as the other
 * transform listeners, but uses trace cookie 5 and leaves isLockAutoRunning alone. A normal end
 * hands off to autoRot. After a cancel, or in power-save mode, it leaves low-load mode and
 * reschedules the runnable after 100 ms.
 */
package com.miui.mrengine

import android.animation.AnimatorListenerAdapter
import android.os.Trace
import kotlin.jvm.internal.Ref

internal class LockTransFormListener(
    private val player: MoonMrePlayer,
    private val isLockTransformAnimationCancel: Ref.BooleanRef,
) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: android.animation.Animator) {
        player.resetAnimatorDurationScale()
        player.mainHandler.removeCallbacks(player.runnable)
        player.choreographer.removeFrameCallback(player.frameScheduler)
        player.choreographer.postFrameCallback(player.frameScheduler)
        Trace.beginAsyncSection("Fluency_Test:refresh_rate_range:120", 5)
        player.switchLowLoadMode(true)
    }

    override fun onAnimationEnd(animation: android.animation.Animator) {
        Trace.endAsyncSection("Fluency_Test:refresh_rate_range:120", 5)
        // Low-load mode is switched off only on this branch; the autoRot branch leaves it as set.
        if (isLockTransformAnimationCancel.element || player.isPowerSaveMode) {
            player.switchLowLoadMode(false)
            player.mainHandler.postDelayed(player.runnable, 100L)
        } else {
            player.autoRot()
        }
    }

    override fun onAnimationCancel(animation: android.animation.Animator) {
        isLockTransformAnimationCancel.element = true
    }
}
