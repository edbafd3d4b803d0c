// Stand-in for the Filament renderer's KTX1Loader: no native code, no drawing.
// It reads a KTX1 file's 64-byte header (either byte order) and makes a Texture of that size and
// number of mip levels; the image data is not read.
package com.google.android.filament.utils

import com.google.android.filament.Engine
import com.google.android.filament.Texture
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

object KTX1Loader {
    private val IDENTIFIER = byteArrayOf(
        0xAB.toByte(), 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, 0xBB.toByte(), 0x0D, 0x0A, 0x1A, 0x0A
    )
    private const val HEADER_SIZE = 64
    private const val ENDIANNESS = 0x04030201

    fun createTexture(engine: Engine, buffer: Buffer): Texture {
        val bytes = (buffer as ByteBuffer).duplicate().order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.remaining() >= HEADER_SIZE) { "not a KTX1 file: ${bytes.remaining()} bytes" }
        val start = bytes.position()
        val identifier = ByteArray(IDENTIFIER.size).also { bytes.get(it) }
        require(identifier.contentEquals(IDENTIFIER)) { "not a KTX1 file" }
        if (bytes.getInt(start + 12) != ENDIANNESS) {
            bytes.order(ByteOrder.BIG_ENDIAN)
            require(bytes.getInt(start + 12) == ENDIANNESS) { "bad KTX1 endianness" }
        }
        // Twelve words follow the endianness: 5 and 6 are the width and height, 10 the mip levels.
        fun word(index: Int) = bytes.getInt(start + 16 + 4 * index)
        val width = word(5)
        val height = word(6)
        val levels = word(10)
        return Texture.Builder()
            .width(width)
            .height(maxOf(height, 1))
            .levels(maxOf(levels, 1))
            .build(engine)
    }
}
