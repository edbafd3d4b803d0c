// Stand-in for the Filament renderer's DisplayHelper: no native code, no drawing.
package com.google.android.filament.android;

import android.content.Context;
import android.view.Display;
import com.google.android.filament.Renderer;

public class DisplayHelper {
    public DisplayHelper(Context context) {
    }

    public void attach(Renderer renderer, Display display) {
    }

    public void detach() {
    }
}
