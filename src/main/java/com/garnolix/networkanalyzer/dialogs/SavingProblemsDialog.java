/*
 * Shows a translated layout in a dialog with no title that back presses and outside taps cannot
 * close. No listeners or callbacks are attached, so only code holding the fragment can dismiss it.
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

public class SavingProblemsDialog extends DialogFragment {

    Activity activity;

    AppConfig dialogHelper;

    public SavingProblemsDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_health_check_saving_problems, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        dialogHelper.translateView((ViewGroup)view);
        // The fragment's own flag is set as well as the builder's, because DialogFragment applies
        // its setting to the dialog it manages.
        setCancelable(false);
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
