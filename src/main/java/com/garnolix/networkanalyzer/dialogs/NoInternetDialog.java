/*
 * Shows a single-button notice built from AppConfig texts and reports, through an optional
 * callback, whenever the dialog goes away. The injected activity and strings fields must be set
 * before onCreateDialog runs. The OK button has no listener of its own, so pressing it simply
 * closes the AlertDialog, which reaches onDismiss and the callback.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class NoInternetDialog extends DialogFragment {

    Activity activity;

    AppConfig strings;

    private MainThreadCallback<Void> dismissCallback;

    public void setDismissCallback(MainThreadCallback<Void> callback){
        this.dismissCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_03_no_internet, null);

        builder = new AlertDialog.Builder(activity);
        builder.setTitle(strings.getTranslationWithFallback("NoInternetAltDialogTitle", strings.getNoInternetDialogTitle()))
                .setView(view)
                .setPositiveButton(strings.getTranslationOr("NoInternetDialogOkay", R.string.no_internet_dialog_button_okay), null);

        strings.translateView((ViewGroup) view);
        final AlertDialog dialog = builder.create();

        // The positive button exists only once the dialog is shown, so its color is set here; the
        // body text is also set here, after translateView has already run on the layout.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDialogButton));
                TextView body = dialog.findViewById(R.id.no_internet_dialog_body);
                body.setText(strings.getTranslationWithFallback("NoInternetAltDialogMessage", strings.getNoInternetDialogMessage()));
            }
        });

        return dialog;
    }

    /**
     * Fires for any way of closing, OK or back press alike, passing null as the only Void value,
     * before the fragment's own dismiss handling.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if(dismissCallback != null)
            dismissCallback.onResult(null);
        super.onDismiss(dialogInterface);
    }
}
