/*
 * Immutable value of five floats, compared and hashed by all five.
 */
package com.miui.mrengine

internal data class Vertex(
    val x: Float,
    val y: Float,
    val z: Float,
    val texU: Float,
    val texV: Float
)
