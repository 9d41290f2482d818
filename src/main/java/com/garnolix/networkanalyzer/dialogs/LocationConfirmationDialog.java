/*
 * Shows a non-cancelable confirmation dialog with Yes and No buttons and reports the answer as a
 * Boolean through an optional MainThreadCallback. The activity, text helper and config fields are
 * package-visible and must be filled in from outside, as LocationConfirmationDialog_Factory does,
 * before onCreateDialog runs, because it dereferences all three. Each button sends its answer
 * first and then dismisses the fragment.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

public class LocationConfirmationDialog extends DialogFragment {

    Activity activity;

    GarnoLixHelper textProvider;

    AppConfig strings;

    private MainThreadCallback<Boolean> locationCallback;

    /**
     * Yes sends true; with no callback set, pressing it only closes the dialog.
     */
    View.OnClickListener yesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locationCallback != null) {
                locationCallback.onResult(true);
            }
            dismiss();
        }
    };

    View.OnClickListener noClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locationCallback != null) {
                locationCallback.onResult(false);
            }
            dismiss();
        }
    };

    /**
     * Must be set before a button is pressed; a later call replaces the earlier callback.
     */
    public void setLocationCallback(MainThreadCallback<Boolean> callback) {
        this.locationCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_03_phone_location_confirmation, null);
        AppCompatTextView messageTextView = view.findViewById(R.id.btn_phone_location_confirmed_text);
        messageTextView.setText(textProvider.getDeviceConfirmationText());

        Button yesButton = view.findViewById(R.id.btn_phone_location_confirmed_yes);
        yesButton.setOnClickListener(yesClickListener);

        Button noButton = view.findViewById(R.id.btn_phone_location_confirmed_no);
        noButton.setOnClickListener(noClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // DialogFragment applies its own cancelable flag to the dialog it shows, so both are set;
        // back press and outside taps then leave the dialog open, and the two buttons are how the
        // user closes it.
        builder.setCancelable(false);
        this.setCancelable(false);

        TextView title = new TextView(getContext());
        title.setText(R.string.phone_location_confirmation_dialog_title);

        builder.setView(view);

        // Runs on the inflated layout before the dialog is built, after the message text has
        // already been set.
        strings.translateView((ViewGroup) view);

        return builder.create();
    }
}
