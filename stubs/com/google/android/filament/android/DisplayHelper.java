// Stand-in for the Filament renderer's DisplayHelper: no native code, no drawing.
// It keeps the renderer and display it is attached to.
package com.google.android.filament.android;

import android.content.Context;
import android.view.Display;
import com.google.android.filament.Renderer;

public class DisplayHelper {
    private Renderer mRenderer;
    private Display mDisplay;

    public DisplayHelper(Context context) {
    }

    public void attach(Renderer renderer, Display display) {
        mRenderer = renderer;
        mDisplay = display;
    }

    public void detach() {
        mRenderer = null;
        mDisplay = null;
    }
}
