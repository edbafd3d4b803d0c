// Stand-in for the Filament renderer's matrix math (Mat4 and its builders): no native code, no
// drawing. Angles are in degrees; rotations are right-handed (counterclockwise about an axis
// pointing at the viewer).
package com.google.android.filament.utils

import kotlin.math.sqrt

/** A 4x4 matrix held as its columns x, y, z, w; Mat4() is the identity. */
data class Mat4(
    val x: Float4 = Float4(x = 1.0f),
    val y: Float4 = Float4(y = 1.0f),
    val z: Float4 = Float4(z = 1.0f),
    val w: Float4 = Float4(w = 1.0f)
) {
    operator fun times(v: Float4) = x * v.x + y * v.y + z * v.z + w * v.w
    operator fun times(m: Mat4) = Mat4(this * m.x, this * m.y, this * m.z, this * m.w)

    /** Row by row, so transpose(m).toFloatArray() is m column by column. */
    fun toFloatArray() = floatArrayOf(
        x.x, y.x, z.x, w.x,
        x.y, y.y, z.y, w.y,
        x.z, y.z, z.z, w.z,
        x.w, y.w, z.w, w.w
    )
}

fun scale(s: Float3) = Mat4(Float4(x = s.x), Float4(y = s.y), Float4(z = s.z))

fun translation(t: Float3) = Mat4(w = Float4(t.x, t.y, t.z, 1.0f))

fun transpose(m: Mat4) = Mat4(
    Float4(m.x.x, m.y.x, m.z.x, m.w.x),
    Float4(m.x.y, m.y.y, m.z.y, m.w.y),
    Float4(m.x.z, m.y.z, m.z.z, m.w.z),
    Float4(m.x.w, m.y.w, m.z.w, m.w.w)
)

/** The rotations about x, y and z by d.x, d.y and d.z degrees, multiplied in the given order. */
fun rotation(d: Float3, order: RotationsOrder) = rotation(Quaternion.fromEuler(d, order))

/** The rotation by angle degrees about axis. */
fun rotation(axis: Float3, angle: Float): Mat4 {
    val length = sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z)
    return rotation(axisRotation(axis * (1.0f / length), angle.toDouble()))
}

internal fun rotation(q: Quaternion): Mat4 {
    val s = 2.0f / (q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w)
    val (x, y, z, w) = q
    return Mat4(
        Float4(1 - s * (y * y + z * z), s * (x * y + z * w), s * (x * z - y * w), 0.0f),
        Float4(s * (x * y - z * w), 1 - s * (x * x + z * z), s * (y * z + x * w), 0.0f),
        Float4(s * (x * z + y * w), s * (y * z - x * w), 1 - s * (x * x + y * y), 0.0f)
    )
}
