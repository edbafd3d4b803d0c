// Stand-in for the Filament renderer's vector math (Float3, Float4): no native code, no drawing.
// Plain vectors (Float3 mutable) with the operators the callers use.
package com.google.android.filament.utils

data class Float3(var x: Float = 0.0f, var y: Float = 0.0f, var z: Float = 0.0f) {
    constructor(v: Float) : this(v, v, v)

    operator fun plus(v: Float3) = Float3(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Float3) = Float3(x - v.x, y - v.y, z - v.z)
    operator fun times(v: Float) = Float3(x * v, y * v, z * v)
}

data class Float4(val x: Float = 0.0f, val y: Float = 0.0f, val z: Float = 0.0f, val w: Float = 0.0f) {
    operator fun plus(v: Float4) = Float4(x + v.x, y + v.y, z + v.z, w + v.w)
    operator fun times(v: Float) = Float4(x * v, y * v, z * v, w * v)
}
