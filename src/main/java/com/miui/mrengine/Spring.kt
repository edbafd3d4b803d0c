package com.miui.mrengine

import android.animation.TimeInterpolator
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A damped spring ease: it overshoots a little and settles. The curve is scaled so that it gives
 * exactly 0 at 0 and exactly 1 at 1.
 */
class Spring : TimeInterpolator {
    companion object {
        private const val DAMPING_RATIO = 0.8
        private const val FREQUENCY = 10.0
        private val DAMPED_FREQUENCY = FREQUENCY * sqrt(1 - DAMPING_RATIO * DAMPING_RATIO)
        private val END = spring(1.0)

        private fun spring(t: Double): Double {
            val decay = exp(-DAMPING_RATIO * FREQUENCY * t)
            return 1 - decay * (cos(DAMPED_FREQUENCY * t) +
                    DAMPING_RATIO * FREQUENCY / DAMPED_FREQUENCY * sin(DAMPED_FREQUENCY * t))
        }
    }

    override fun getInterpolation(input: Float): Float {
        return (spring(input.toDouble()) / END).toFloat()
    }
}
