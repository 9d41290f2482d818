package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AnalyticsTracker;
import com.garnolix.onenz.R;

/**
 * Details dialog whose layout is never translated. Both analytics and activity must be set before
 * it is shown.
 */
public class IntroMoreInfoDialog extends DialogFragment {

    AnalyticsTracker analytics;

    Activity activity;

    public IntroMoreInfoDialog() {
    }

    /**
     * This may stay null. Closing the dialog any other way than the button does not call it.
     */
    private MainThreadCallback<Void> dismissCallback;

    public void setDismissCallback(MainThreadCallback<Void> callback) {
        dismissCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_01_intro_more_info, null);
        view.findViewById(R.id.btn_dismiss_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is dismiss, then the analytics event, then the callback. Any dismissal
                // that skips this button logs nothing.
                dismiss();
                analytics.setUserState("details-closed");
                if (dismissCallback != null) {
                    dismissCallback.onResult(null);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.m(view);
        return builder.a();
    }
}
