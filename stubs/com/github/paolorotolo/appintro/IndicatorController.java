// Stand-in for com.github.paolorotolo.appintro.IndicatorController (AppIntro 4.x). The served AppIntro
// is built on the old support library and cannot host androidx fragments; this is its indicator
// interface, unchanged.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.view.View;

public interface IndicatorController {
    View newInstance(Context context);

    void initialize(int slideCount);

    void selectPosition(int index);

    void setSelectedIndicatorColor(int color);

    void setUnselectedIndicatorColor(int color);
}
