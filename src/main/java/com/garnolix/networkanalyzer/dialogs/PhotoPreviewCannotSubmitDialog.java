/*
 * Shows a translated message with a single positive button. The button label comes from
 * dialogHelper.getTranslationOr, and its text colour is set once the dialog is on screen. The
 * button's listener is null, so pressing it only closes the dialog, as AlertDialog does for any
 * button, and nothing is reported.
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

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class PhotoPreviewCannotSubmitDialog extends DialogFragment {


    Activity activity;

    AppConfig dialogHelper;

    public PhotoPreviewCannotSubmitDialog() {}

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_photo_preview_cannot_submit, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setPositiveButton(dialogHelper.getTranslationOr("TryAgainButtonText", R.string.dialog_photo_preview_button_okay), null);
        // Translation runs after setView, but it changes the same view object the builder holds,
        // so it still shows in the created dialog.
        dialogHelper.translateView((ViewGroup) view);

        final AlertDialog dialog = builder.create();
        // The button only exists once the dialog is shown, so its colour is set in onShow rather
        // than after builder.create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getResources() needs the fragment to be attached, which holds while its dialog
                // is being shown.
                dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDialogButton));
            }
        });
        return dialog;
    }
}
