/*
 * Shows a translated layout in a dialog with no title that back presses and outside taps cannot
 * close. No click listeners or callbacks are attached, so it goes away only when code holding the
 * fragment dismisses it.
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

public class GettingConfigDialog extends DialogFragment {

    Activity activity;

    AppConfig dialogHelper;

    public GettingConfigDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_01_getting_config, null);
        dialogHelper.translateView((ViewGroup) view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        // Both flags are set because DialogFragment applies its own cancelable flag to the dialog
        // it manages, so the builder setting alone would not hold.
        setCancelable(false);
        Dialog dialog = builder.create();
        // Asks for a window with no title bar on the created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
