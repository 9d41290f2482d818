/*
 * Bottom sheet asking the user to accept or decline, with a header text that follows the mood set
 * beforehand. Accept reports true to analytics and, once the reply arrives, opens the phone-number
 * dialog and closes this sheet; decline reports false and closes at once. The setters must run
 * before the view is created, as onCreateView reads localizer and mood and the listeners read
 * analytics.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class MoodPanelOptInDialog extends ThemedBottomSheet {
    private AppConfig localizer;
    private GarnoLixHelper analytics;
    /**
     * Null selects the generic header; SAD, and STRAIGHT or HAPPY, each pick their own text.
     */
    private MoodSmileyDialogFragment.Mood mood = null;

    public void setLocalizer(AppConfig localizer) {
        this.localizer = localizer;
    }

    public void setAnalytics(GarnoLixHelper analytics) {
        this.analytics = analytics;
    }

    public void setMood(MoodSmileyDialogFragment.Mood mood) {
        this.mood = mood;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mood_panel_opt_in, container, false);

        TextView opt_in_header = view.findViewById(R.id.mood_panel_opt_in_header);
        Button acceptButton = view.findViewById(R.id.mood_panel_accept_button);
        Button declineButton = view.findViewById(R.id.mood_panel_decline_button);

        // Without a localizer every text stays as inflated from the layout; a mood outside the
        // three handled values also keeps the layout's header.
        if (localizer != null) {
            if (this.mood == null) {
                opt_in_header.setText(localizer.getTranslationOr("MoodPanelOptInHeaderText", R.string.mood_panel_header));
            } else if (this.mood == MoodSmileyDialogFragment.Mood.SAD) {
                opt_in_header.setText(localizer.getTranslationOr("MoodPanelOptInSadHeaderText", R.string.mood_panel_sad_header));
            } else if (this.mood == MoodSmileyDialogFragment.Mood.STRAIGHT || this.mood == MoodSmileyDialogFragment.Mood.HAPPY) {
                opt_in_header.setText(localizer.getTranslationOr("MoodPanelOptInHappyOrStraightHeaderText", R.string.mood_panel_happy_or_straight_header));
            }
            declineButton.setText(localizer.getTranslationOr("MoodPanelDeclineText", R.string.mood_panel_decline_button));
            acceptButton.setText(localizer.getTranslationOr("MoodPanelAcceptText", R.string.mood_panel_accept_button));
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no analytics the accept tap does nothing and the sheet stays open.
                if (analytics == null) return;

                // The Boolean result is not inspected; any reply opens the phone-number dialog.
                analytics.sendPostSurveyOptInResult(true, new MainThreadCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // A sheet closed before the reply opens nothing.
                        if (!isAdded()) return;
                        PhoneNumberDialogFragment phoneNumberDialog = new PhoneNumberDialogFragment();
                        phoneNumberDialog.setStrings(localizer);
                        phoneNumberDialog.setAnalytics(analytics);
                        // The new dialog goes through the activity's fragment manager rather than
                        // this sheet's, so dismissing this sheet right after the commit does not
                        // remove it; addToBackStack lets Back undo the transaction.
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(phoneNumberDialog, null);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        dismiss();
                    }
                });
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (analytics != null) {
                    // Decline sends its result with no callback and closes whether or not
                    // analytics is set.
                    analytics.sendPostSurveyOptInResult(false, null);
                }

                dismiss();
            }
        });

        // The dialog already exists during a dialog fragment's onCreateView; on show the sheet
        // container is forced to fully expanded instead of its initial peek height.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                View bottom_sheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottom_sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The close icon dismisses without reporting any result.
        ImageView iv_close = view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }
}
