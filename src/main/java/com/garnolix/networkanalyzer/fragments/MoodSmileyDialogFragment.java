/*
 * Runs the smiley sheet of the mood panel, which receives the same state as MoodPanelFragment
 * through setters. onCreateView binds the header, three labels, three images and a close icon, and
 * both the image and the label of each smiley submit one mood string: "sad", "neutral" or "happy".
 * submitMood sends that string with the sessionId through analytics, and everything after the send
 * happens in the reply callback: a "happy" choice records positive feedback, the string is mapped
 * to a Mood, and navigateWithMood posts work to the main looper that opens MoodPanelOptInDialog
 * unless navigation is suppressed, then closes this sheet. The close icon only dismisses, sending
 * nothing.
 */
package com.garnolix.networkanalyzer.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

/**
 * Second mood-panel sheet with three smileys. A choice is sent through analytics, then
 * MoodPanelOptInDialog may be opened.
 */
public class MoodSmileyDialogFragment extends ThemedBottomSheet {

    private AppConfig strings;
    private GarnoLixHelper analytics;
    private AppSettings appSettings;
    private String sessionId;
    private boolean suppressNavigation;
    /**
     * Here it only picks the header text.
     */
    private boolean scanUseful;

    private TextView headerText;
    private TextView sadText;
    private TextView straightText;
    private TextView happyText;

    private ImageView closeButton;
    private ImageView sadImage;
    private ImageView straightImage;
    private ImageView happyImage;

    /**
     * Carried into the opt-in dialog; the "neutral" string maps to STRAIGHT.
     */
    public enum Mood {
        SAD, STRAIGHT, HAPPY
    }

    private void navigateWithMood(Mood mood) {

        // The work is posted rather than run inline, so it runs on a later pass of the main loop,
        // after the isAdded check at that moment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A sheet closed before the reply has nothing left to navigate from.
                if (!isAdded()) return;
                // With navigation suppressed the choice still closes the sheet, but no opt-in
                // dialog follows.
                if (!suppressNavigation) {
                    MoodPanelOptInDialog optIn = new MoodPanelOptInDialog();
                    optIn.setLocalizer(strings);
                    optIn.setAnalytics(analytics);
                    optIn.setMood(mood);

                    // getActivity is usable here because isAdded was just checked.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(optIn, null);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                // Runs in both branches, after any opt-in commit, so the new dialog is added
                // before this sheet goes away.
                dismiss();
            }
        });
    }

    private void submitMood(String mood) {

        // Without analytics or a non-empty sessionId nothing is sent and the sheet stays open.
        if (analytics != null && sessionId != null && !sessionId.isEmpty()) {
            // The Boolean in the reply is not read, so the same steps follow whatever value comes
            // back.
            analytics.sendMoodPanelSelection(sessionId, mood, new MainThreadCallback<Boolean>() {
                @Override
                public void onResult(Boolean value) {

                    // Written only when not already set, so repeated happy choices do not write
                    // the setting again.
                    if (mood.equals("happy") && appSettings != null && !appSettings.isFeedbackPositive()) {
                        appSettings.setFeedbackPositive(true);
                    }

                    // Only the three strings the click listeners pass are mapped; any other string
                    // would send but leave the sheet open.
                    if (mood.equals("happy")) {
                        navigateWithMood(Mood.HAPPY);
                    } else if (mood.equals("neutral")) {
                        navigateWithMood(Mood.STRAIGHT);
                    } else if (mood.equals("sad")) {
                        navigateWithMood(Mood.SAD);
                    }
                }
            });
        }
    }

    /**
     * Must run after the views are bound in onCreateView; without strings every label keeps the
     * layout's text.
     */
    private void applyLabels() {

        if (strings != null) {
            final int headerTextRes = scanUseful ? R.string.mood_panel_scan_useful_header :
                    R.string.mood_panel_tool_useful_header;

            final String headerTextKey = scanUseful ? "MoodPanelScanUsefulHeaderText" :
                    "MoodPanelToolUsefulHeaderText";

            headerText.setText(strings.getTranslationOr(headerTextKey, headerTextRes));
            sadText.setText(strings.getTranslationOr("MoodPanelSadText", R.string.mood_panel_sad));
            straightText.setText(strings.getTranslationOr("MoodPanelStraightText", R.string.mood_panel_straight));
            happyText.setText(strings.getTranslationOr("MoodPanelHappyText", R.string.mood_panel_happy));
        }
    }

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mood_panel_smiley, container, false);

        // Kept as fields because applyLabels reads the text views after this method has bound
        // them.
        headerText      = view.findViewById(R.id.tv_mood_panel_smiley_header);
        sadText         = view.findViewById(R.id.tv_sad);
        straightText    = view.findViewById(R.id.tv_straight);
        happyText       = view.findViewById(R.id.tv_happy);

        closeButton     = view.findViewById(R.id.iv_close);
        sadImage        = view.findViewById(R.id.iv_sad);
        straightImage   = view.findViewById(R.id.iv_straight);
        happyImage      = view.findViewById(R.id.iv_happy);

        this.getDialog().setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        closeButton.setOnClickListener(v -> dismiss());

        // Each smiley's image and label submit the same string, so either works as the tap target.
        sadImage.setOnClickListener(v -> submitMood("sad"));
        sadText.setOnClickListener(v -> submitMood("sad"));

        straightImage.setOnClickListener(v -> submitMood("neutral"));
        straightText.setOnClickListener(v -> submitMood("neutral"));

        happyImage.setOnClickListener(v -> submitMood("happy"));
        happyText.setOnClickListener(v -> submitMood("happy"));

        applyLabels();

        return view;
    }
}
