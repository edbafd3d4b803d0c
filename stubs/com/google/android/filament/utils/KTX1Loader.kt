// Stand-in for the Filament renderer's KTX1Loader: no native code, no drawing.
// It makes a Texture; the file is not read.
package com.google.android.filament.utils

import com.google.android.filament.Engine
import com.google.android.filament.Texture
import java.nio.Buffer

object KTX1Loader {
    fun createTexture(engine: Engine, buffer: Buffer) = Texture()
}
