/*
 * Shows a translated location-disabled layout under a title from dialogHelper.getTranslationOr,
 * which takes a key and a string resource. Reports every dismissal through an optional callback.
 * The button only calls dismiss(), and the report happens in onDismiss. Because of that, the
 * button, back presses and outside taps all lead to the same single callback call.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class LocationDisabledDialog extends DialogFragment {

    Activity activity;

    AppConfig dialogHelper;

    public LocationDisabledDialog() {}

    private MainThreadCallback<Void> dismissCallback;

    public void setDismissCallback(MainThreadCallback<Void> callback) {
        dismissCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_03_location_disabled, null);
        view.findViewById(R.id.btn_dismiss_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialogHelper.translateView((ViewGroup) view);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // dialogHelper is used twice, for the view text and for the title, so it must be set
        // before onCreateDialog runs.
        builder.setTitle(dialogHelper.getTranslationOr("AndroidLocationDisabledTitle", R.string.location_disabled_dialog_title))
                .setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The null check lets the dialog be shown without a callback. super.onDismiss still runs
        // in either case, after the callback.
        if (dismissCallback != null) {
            dismissCallback.onResult(null);
        }
        super.onDismiss(dialogInterface);
    }
}
