// Stand-in for the Filament renderer's Utils: no native code, no drawing.
// There is no native library to load, so init() does nothing.
package com.google.android.filament.utils

object Utils {
    fun init() {
    }
}
