/*
 * Shows a translated location-permission layout under a title from dialogHelper.getTranslationOr,
 * given a key and a string resource. Reports each dismissal through an optional callback. The
 * button only dismisses, and onDismiss makes the report. So closing by the button, back or an
 * outside tap ends in the same callback call.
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

public class LocationPermissionDialog extends DialogFragment {

    private MainThreadCallback<Void> dismissCallback;

    public void setDismissCallback(MainThreadCallback<Void> callback) {
        dismissCallback = callback;
    }

    Activity activity;

    AppConfig dialogHelper;


    public LocationPermissionDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_01_location_permission, null);
        // dialogHelper must be set before onCreateDialog runs, since both the view text here and
        // the title below go through it.
        dialogHelper.translateView((ViewGroup) view);

        view.findViewById(R.id.btn_dismiss_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setView(view)
                .setTitle(dialogHelper.getTranslationOr("AndroidLocationPermissionTitle", R.string.location_permission_dialog_title));

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The null check allows use without a callback. The callback runs before super.onDismiss,
        // and super.onDismiss runs either way.
        if (dismissCallback != null) {
            dismissCallback.onResult(null);
        }
        super.onDismiss(dialogInterface);
    }
}
