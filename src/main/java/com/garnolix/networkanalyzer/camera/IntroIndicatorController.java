/*
 * Supplies an AppIntro indicator that shows nothing. Its callbacks ignore counts, positions and
 * colors, and newInstance returns a plain empty View.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;
import android.view.View;

import com.github.paolorotolo.appintro.IndicatorController;

public class IntroIndicatorController implements IndicatorController {
    public void initialize(final int count) { }
    public void selectPosition(final int position) { }
    public void setSelectedIndicatorColor(final int selectedIndicatorColor) { }
    public void setUnselectedIndicatorColor(final int unSelectedIndicatorColor) { }

    public View newInstance(final Context context) {
        return new View(context);
    }
}
