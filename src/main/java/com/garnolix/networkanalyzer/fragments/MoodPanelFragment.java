/*
 * Shows the first mood-panel sheet: a single header row asking whether the scan or the tool was
 * useful. The host fills strings, analytics, appSettings, sessionId and the two flags through
 * setters; this sheet only reads scanUseful for its header and carries every value on. Tapping the
 * row copies all six values into a new MoodSmileyDialogFragment, adds it, and then dismisses this
 * sheet. setScanUseful and setFromWebView write the same flag, so whichever is called last
 * decides.
 */
package com.garnolix.networkanalyzer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

public class MoodPanelFragment extends ThemedBottomSheet {

    private AppConfig strings;
    private GarnoLixHelper analytics;
    private AppSettings appSettings;
    private String sessionId;
    /**
     * Passed on unchanged; in the smiley sheet, true means it just closes after a choice instead
     * of opening the opt-in dialog.
     */
    private boolean suppressNavigation;
    private boolean scanUseful;

    public void setStrings(AppConfig strings) {
        this.strings = strings;
    }

    public void setAnalytics(GarnoLixHelper analytics) {
        this.analytics = analytics;
    }

    public void setAppSettings(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSuppressNavigation(boolean suppressNavigation) {
        this.suppressNavigation = suppressNavigation;
    }

    public void setScanUseful(boolean scanUseful) {
        this.scanUseful = scanUseful;
    }

    /**
     * A panel opened from a web page asks whether the tool, not the scan, was useful.
     */
    public void setFromWebView(boolean fromWebView) {
        // For example setFromWebView(true) leaves scanUseful false, and the header switches to the
        // tool-useful text.
        this.scanUseful = !fromWebView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mood_panel_scan_useful, container, false);

        TextView headingText = view.findViewById(R.id.mood_scan_useful_header);

        LinearLayout layoutHeader = view.findViewById(R.id.ll_scan_useful);
        // The whole row is the tap target; values are copied when the tap happens, so setters
        // called after onCreateView still reach the next sheet.
        layoutHeader.setOnClickListener(v -> {

            MoodSmileyDialogFragment smileyPanel = new MoodSmileyDialogFragment();
            smileyPanel.setStrings(this.strings);
            smileyPanel.setAnalytics(this.analytics);
            smileyPanel.setAppSettings(this.appSettings);
            smileyPanel.setSessionId(this.sessionId);
            smileyPanel.setSuppressNavigation(this.suppressNavigation);
            smileyPanel.setScanUseful(this.scanUseful);

            // The smiley sheet is committed before this one is dismissed; addToBackStack lets Back
            // pop the added sheet's transaction.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(smileyPanel, null);
            ft.addToBackStack(null);
            ft.commit();

            dismiss();
        });

        // Forces the sheet fully expanded when shown, so it does not open at its collapsed peek
        // height.
        this.getDialog().setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        // Without strings the header keeps the text from the layout; otherwise the key and
        // resource are picked together from scanUseful.
        if (strings != null) {

            final int headerTextRes = scanUseful ? R.string.mood_panel_scan_useful_header :
                    R.string.mood_panel_tool_useful_header;

            final String headerTextKey = scanUseful ? "MoodPanelScanUsefulHeaderText" :
                    "MoodPanelToolUsefulHeaderText";

            headingText.setText(strings.getTranslationOr(headerTextKey, headerTextRes));
        }

        return view;
    }
}
