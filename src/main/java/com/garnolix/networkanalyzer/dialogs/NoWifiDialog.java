/*
 * Shows a single-button notice about Wi-Fi, with the title, message and OK label taken from
 * AppConfig, and reports any closing through an optional dismiss callback. The activity and
 * strings fields must be injected before onCreateDialog runs; OK has no listener, so pressing it
 * closes the dialog and leads to onDismiss.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class NoWifiDialog extends DialogFragment {

    Activity activity;

    AppConfig strings;

    private MainThreadCallback<Void> dismissCallback;

    public void setDismissCallback(MainThreadCallback<Void> callback){
        this.dismissCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_03_no_wifi, null);
        builder = new AlertDialog.Builder(activity);
        // Unlike the other notices, the text goes in through setMessage, and translateView is not
        // run on the inflated layout.
        builder
                .setTitle(strings.getTranslationWithFallback("NoWifiAltDialogTitle", strings.getNoWifiDialogTitle()))
                .setView(view)
                .setPositiveButton(strings.getTranslationOr("NoWifiDialogOkay", R.string.no_wifi_dialog_button_okay), null)
                .setMessage(strings.getTranslationWithFallback("NoWifiAltDialogMessage", strings.getNoWifiDialogMessage()));

        final AlertDialog dialog = builder.create();
        // The OK button can only be fetched once the dialog is shown, so its color is set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setTextColor(getResources().getColor(R.color.colorDialogButton));
            }
        });
        return dialog;
    }

    /**
     * The callback runs first, then the fragment's own dismiss handling; the Void result is always
     * null.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if(dismissCallback != null)
            dismissCallback.onResult(null);
        super.onDismiss(dialogInterface);
    }
}
