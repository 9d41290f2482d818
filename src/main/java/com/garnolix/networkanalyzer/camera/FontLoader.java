/*
 * Loads one bundled OTF font from the app's assets into a shared static Typeface, which stays null
 * until loadTypeface runs.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    public static Typeface typeface;

    public static void loadTypeface(Context applicationContext) {
        typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/proxima_regular.otf");
    }
}
