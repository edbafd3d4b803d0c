// Stand-in for the Filament renderer's quaternion math (Quaternion, RotationsOrder, slerp): no
// native code, no drawing. Angles are in degrees; a quaternion and rotation() of the same Euler
// angles describe the same rotation.
package com.google.android.filament.utils

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The order in which the three rotations of a set of Euler angles are multiplied: ZYX is
 * Rz * Ry * Rx, so a vector is turned about x first, then y, then z; YXZ is Ry * Rx * Rz.
 */
enum class RotationsOrder(internal val axes: IntArray) {
    ZYX(intArrayOf(2, 1, 0)),
    YXZ(intArrayOf(1, 0, 2))
}

/** A rotation as the unit quaternion (x, y, z) * sin(angle / 2) + w = cos(angle / 2). */
data class Quaternion(val x: Float = 0.0f, val y: Float = 0.0f, val z: Float = 0.0f, val w: Float = 1.0f) {
    private operator fun times(q: Quaternion) = Quaternion(
        w * q.x + x * q.w + y * q.z - z * q.y,
        w * q.y - x * q.z + y * q.w + z * q.x,
        w * q.z + x * q.y - y * q.x + z * q.w,
        w * q.w - x * q.x - y * q.y - z * q.z
    )

    /**
     * Euler angles in degrees that give this rotation in that order: the middle angle in
     * [-90, 90], the others in [-180, 180]; angles already in those ranges come back unchanged.
     */
    fun toEulerAngles(order: RotationsOrder = RotationsOrder.ZYX): Float3 {
        val m = rotation(this)
        fun at(row: Int, col: Int) = component(listOf(m.x, m.y, m.z)[col], row).toDouble()
        val (i, j, k) = order.axes
        // +1 where the axes follow x, y, z cyclically, -1 otherwise.
        val s = if ((j - i + 3) % 3 == 1) 1.0 else -1.0
        val sinB = (s * at(i, k)).coerceIn(-1.0, 1.0)
        val angles = DoubleArray(3)
        angles[j] = asin(sinB)
        if (abs(sinB) < 0.9999999) {
            angles[i] = atan2(-s * at(j, k), at(k, k))
            angles[k] = atan2(-s * at(i, j), at(i, i))
        } else {
            // Gimbal lock: only the sum (or difference) of the outer angles counts; it goes to the first.
            angles[i] = atan2(s * at(k, j), at(j, j))
            angles[k] = 0.0
        }
        return Float3(
            Math.toDegrees(angles[0]).toFloat(),
            Math.toDegrees(angles[1]).toFloat(),
            Math.toDegrees(angles[2]).toFloat()
        )
    }

    companion object {
        /** The rotation of rotation(d, order) as a quaternion. */
        fun fromEuler(d: Float3, order: RotationsOrder = RotationsOrder.ZYX): Quaternion {
            val angles = floatArrayOf(d.x, d.y, d.z)
            return order.axes
                .map { axis -> axisRotation(unitAxis(axis), angles[axis].toDouble()) }
                .reduce { a, b -> a * b }
        }
    }
}

/**
 * The rotation t of the way from a to b along the shorter arc, at constant angular speed; t
 * outside [0, 1] goes on past the ends.
 */
fun slerp(a: Quaternion, b: Quaternion, t: Float): Quaternion {
    var cosTheta = (a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w).toDouble()
    // q and -q are the same rotation; the one nearer a gives the shorter arc.
    val sign = if (cosTheta < 0) -1.0 else 1.0
    cosTheta *= sign
    val (wa, wb) = if (cosTheta > 0.9995) {
        // Nearly equal: a straight line, normalized below, is as good and does not divide by ~0.
        Pair(1.0 - t, t.toDouble())
    } else {
        val theta = acos(cosTheta)
        Pair(sin((1 - t) * theta) / sin(theta), sin(t * theta) / sin(theta))
    }
    val x = wa * a.x + sign * wb * b.x
    val y = wa * a.y + sign * wb * b.y
    val z = wa * a.z + sign * wb * b.z
    val w = wa * a.w + sign * wb * b.w
    val length = sqrt(x * x + y * y + z * z + w * w)
    return Quaternion((x / length).toFloat(), (y / length).toFloat(), (z / length).toFloat(), (w / length).toFloat())
}

internal fun axisRotation(unitAxis: Float3, degrees: Double): Quaternion {
    val half = Math.toRadians(degrees) / 2
    val s = sin(half).toFloat()
    return Quaternion(unitAxis.x * s, unitAxis.y * s, unitAxis.z * s, cos(half).toFloat())
}

private fun unitAxis(axis: Int) = Float3(
    if (axis == 0) 1.0f else 0.0f,
    if (axis == 1) 1.0f else 0.0f,
    if (axis == 2) 1.0f else 0.0f
)

private fun component(v: Float4, index: Int) = when (index) {
    0 -> v.x
    1 -> v.y
    2 -> v.z
    else -> v.w
}
