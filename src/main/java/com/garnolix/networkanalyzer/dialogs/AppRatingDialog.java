/*
 * Builds a rating prompt from an inflated layout whose text goes through
 * dialogHelper.translateView, with three buttons that each end in dismiss(). The activity,
 * dialogHelper and ratingPrefs fields are filled from outside before the dialog is created. The
 * optional dismiss callback is set with setDismissCallback.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class AppRatingDialog extends DialogFragment {

    Activity activity;

    AppConfig dialogHelper;

    AppSettings ratingPrefs;


    public AppRatingDialog() {}

    /**
     * May stay null. Only the yes button calls it, so closing with back, an outside tap, deny or
     * do-not-show reports nothing.
     */
    private MainThreadCallback<Void> dismissCallback;

    public void setDismissCallback(MainThreadCallback<Void> callback) {
        dismissCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_app_rating, null);
        // dialogHelper must already be set when onCreateDialog runs; if it is null, this line
        // throws NullPointerException.
        dialogHelper.translateView((ViewGroup) view);

        view.findViewById(R.id.b_app_rate_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the callback runs.
                dismiss();
                if (dismissCallback != null) {
                    dismissCallback.onResult(null);
                }
            }
        });


        view.findViewById(R.id.b_app_rate_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.b_app_rate_do_not_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opt-out is stored before dismissing, and this path calls no callback.
                ratingPrefs.setShowAppRatingDialog(false);
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        return builder.create();
    }
}
