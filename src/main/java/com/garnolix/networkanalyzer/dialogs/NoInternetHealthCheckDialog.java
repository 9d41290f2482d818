/*
 * Offers the user a choice when there is no connection: the positive button confirms and the
 * negative button just closes. Two optional callbacks split the outcome, confirmCallback for the
 * positive press and dismissCallback for every closing. A positive press therefore reaches both,
 * confirm first and then dismiss through onDismiss, while Cancel or a back press reaches only
 * dismissCallback. The activity and strings fields must be injected before onCreateDialog runs.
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

public class NoInternetHealthCheckDialog extends DialogFragment {

    Activity activity;

    AppConfig strings;

    private MainThreadCallback<Void> dismissCallback;
    private MainThreadCallback<Void> confirmCallback;

    public void setDismissCallback(MainThreadCallback<Void> callback){
        this.dismissCallback = callback;
    }

    public void setConfirmCallback(MainThreadCallback<Void> callback){
        this.confirmCallback = callback;
    }

    /**
     * Calls the confirm callback before dismissing, so confirmation is reported before the dismiss
     * callback fires from onDismiss.
     */
    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(confirmCallback != null)
                confirmCallback.onResult(null);
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_03_no_internet_health_check, null);

        builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setTitle(strings.getTranslationOr("NoInternetDialogTitle", R.string.no_internet_dialog_health_check_title))
                .setPositiveButton(strings.getTranslationOr("runOfflineScanText", R.string.no_internet_dialog_health_check_button_okay), okClickListener)
                .setNegativeButton(strings.getTranslationOr("CancelButtonText", R.string.no_internet_dialog_health_check_button_dismiss), null);

        strings.translateView((ViewGroup) view);
        final AlertDialog dialog = builder.create();

        // Both buttons exist only after the dialog is shown, so their text color is set from this
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorDialogButton));
            }
        });

        return dialog;
    }

    /**
     * Runs for every close, including after a confirmed offline scan, so a listener here must not
     * assume the user cancelled.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if(dismissCallback != null)
            dismissCallback.onResult(null);
        super.onDismiss(dialogInterface);
    }
}
