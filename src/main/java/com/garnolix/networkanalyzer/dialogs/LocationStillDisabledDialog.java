/*
 * Asks the user to choose okay or cancel and reports the choice once through an optional Boolean
 * callback. Okay reports true and cancel reports false; any other way of closing also reports
 * true. Each button handler reports, clears the callback, then dismisses. The onDismiss that
 * follows then finds it null and does not report again.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

public class LocationStillDisabledDialog extends DialogFragment {

    Activity activity;

    AppConfig dialogHelper;

    /**
     * Holds at most one pending report, and a button handler sets it to null once it has reported.
     */
    private MainThreadCallback<Boolean> resultCallback;

    public LocationStillDisabledDialog() {}

    public void setResultCallback(MainThreadCallback<Boolean> callback) {
        resultCallback = callback;
    }

    View.OnClickListener okayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resultCallback != null) {
                resultCallback.onResult(true);
                // Clearing the callback before dismiss() matters, because dismiss leads to
                // onDismiss. Without it, onDismiss would call the callback a second time with
                // true.
                resultCallback = null;
            }
            dismiss();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resultCallback != null) {
                // Cancel reports false. Clearing the callback keeps onDismiss from then reporting
                // true and contradicting it.
                resultCallback.onResult(false);
                resultCallback = null;
            }
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_03_location_still_disabled, null);

        Button button = view.findViewById(R.id.btn_location_still_disabled_button_okay);
        button.setOnClickListener(okayClickListener);

        button = view.findViewById(R.id.btn_location_still_disabled_button_cancel);
        button.setOnClickListener(cancelClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        dialogHelper.translateView((ViewGroup) view);
        // The title comes straight from the string resource, not through
        // dialogHelper.getTranslationOr.
        builder.setTitle(R.string.location_still_disabled_dialog_title)
                .setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Dismissed without pressing a button: reported as okay
        if (resultCallback != null) {
            // The callback is still non-null here only when no button ran, for example after a
            // back press or an outside tap. It is not cleared here.
            resultCallback.onResult(true);
        }
        super.onDismiss(dialogInterface);
    }
}
