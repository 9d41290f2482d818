package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.SpeedTester;
import com.garnolix.onenz.R;

import java.util.ArrayList;

/**
 * Dialog that runs a speed test and shows download and upload rates. The activity field must be
 * set before the dialog is created, because both the builder and the result posting use it.
 */
public class SpeedTestDialog extends DialogFragment {

    Activity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_speed_test, null);

        // The start button is hidden while a test runs and shown again when the test ends, with or
        // without a result, so the user cannot start a second test at the same time.
        Button startButton = view.findViewById(R.id.b_start_test);
        final TextView downloadSpeedView = view.findViewById(R.id.tv_download_speed);
        final TextView uploadSpeedView = view.findViewById(R.id.tv_upload_speed);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startButton.setVisibility(View.INVISIBLE);
                // The arguments are a 30000 limit, an empty server list, a final-result callback,
                // a completion callback that also runs after a failed test, and a progress
                // callback that gets (download, upload) pairs.
                new SpeedTester(getContext(), 30000, new ArrayList<>(), new GarnoLixCallback<SpeedTester.Server>() {
                    @Override
                    public void onResponse(SpeedTester.Server response) {
                        Pair<Double, Double> speeds = new Pair<>(response.downloadMbps, response.uploadMbps);
                        // Results come in through the tester's callback, so UI updates are posted
                        // to the activity's main looper.
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Rates are shown with two decimals, e.g. 12.345 becomes "12.35
                                // Mbps".
                                downloadSpeedView.setText(String.format("%.2f", speeds.first) + " Mbps");
                                uploadSpeedView.setText(String.format("%.2f", speeds.second) + " Mbps");
                                startButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, new GarnoLixCallback<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                startButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, new GarnoLixCallback<Pair<Double, Double>>() {
                    // Progress updates change the text but leave the start button hidden until the
                    // test ends.
                    @Override
                    public void onResponse(final Pair<Double, Double> response) {
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                downloadSpeedView.setText(String.format("%.2f", response.first) + " Mbps");
                                uploadSpeedView.setText(String.format("%.2f", response.second) + " Mbps");
                            }
                        });
                    }
                }).start();
            }
        });

        View close = view.findViewById(R.id.iv_st_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The dialog cannot be cancelled by a back press or an outside touch, so the close icon is
        // the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        this.setCancelable(false);
        return builder.create();
    }
}
