// Stand-in for the Filament renderer's Texture: no native code, no drawing.
package com.google.android.filament;

public class Texture {
}
