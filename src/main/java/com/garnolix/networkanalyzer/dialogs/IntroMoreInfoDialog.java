package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

/**
 * Details dialog whose layout is never translated. Both analytics and activity must be set before
 * it is shown.
 */
public class IntroMoreInfoDialog extends DialogFragment {

    GarnoLixHelper analytics;

    Activity activity;

    public IntroMoreInfoDialog() {
    }

    /**
     * This may stay null. It is called from onDismiss, so it runs however the dialog is closed.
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
                // The order is dismiss (which runs the callback), then the analytics event. Any
                // dismissal that skips this button logs nothing.
                dismiss();
                analytics.setUserState("details-closed");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dismissCallback != null) {
            dismissCallback.onResult(null);
        }
        super.onDismiss(dialogInterface);
    }
}
