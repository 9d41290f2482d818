/*
 * Applies the app's sheet theme to bottom sheets, keeps taps outside the sheet from dismissing
 * them, and tints the dialog's status and navigation bars.
 */
package com.garnolix.networkanalyzer.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.garnolix.onenz.R;

public class ThemedBottomSheet extends BottomSheetDialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replacing the click listener on the outside-touch area removes tap-to-cancel; the dialog
        // exists by this point.
        getDialog().getWindow().getDecorView().findViewById(R.id.touch_outside).setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Change Status Bar Color
        int status_bar_color = getResources().getColor(R.color.color_status_bar);
        // A transparent color leaves the bars alone; setStatusBarColor needs API 21, and it takes
        // effect only with translucent status cleared and system-bar backgrounds enabled.
        if (status_bar_color != Color.TRANSPARENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getDialog().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(status_bar_color);
            window.setNavigationBarColor(status_bar_color);

        }
    }
}
