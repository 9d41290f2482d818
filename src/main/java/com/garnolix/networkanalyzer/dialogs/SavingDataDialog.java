/*
 * Shows a translated layout in a dialog with no title that back presses and outside taps cannot
 * close. No listeners or callbacks are attached, so it closes only when code holding the fragment
 * dismisses it.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class SavingDataDialog extends DialogFragment {

    Activity activity;

    AppConfig dialogHelper;

    public SavingDataDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_04_saving_data, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        // Both flags are needed, because DialogFragment applies its own cancelable flag to the
        // dialog it shows and would override the builder's.
        setCancelable(false);
        // Translation runs on the view after it is handed to the builder, and before builder.create()
        // creates the dialog.
        dialogHelper.translateView((ViewGroup)view);
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
