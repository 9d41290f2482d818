/*
 * Runs one health check and shows its progress across three step rows. onCreate resets the rows,
 * gets a GarnoLixApi instance and starts the check with two callbacks: an anonymous one that turns
 * a progress fraction into the three rows, and healthCheckCallback, which handles status codes.
 * Those codes can show a no-Wi-Fi alert that closes the screen, arm an 8-second save timeout with
 * a saving dialog, retry submission after 500 ms, or mark the run complete. The paused flag, set
 * by onPause and onResume, decides whether moving to HealthCheckCompleteActivity and showing the
 * saving-problems dialog happen at once or wait for onResume.
 */
package com.garnolix.networkanalyzer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialog;
import com.garnolix.networkanalyzer.dialogs.SavingProblemsDialog;
import com.garnolix.onenz.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Runs the health check through GarnoLixApi, shows three-step progress, and handles saving,
 * timeout and completion; moving on to the complete screen waits until the activity is in the
 * foreground.
 */
public class HealthCheckActivity extends BaseActivity {
    HeaderBinder headerHelper;
    AppSettings appSettings;
    /**
     * Created at most once per activity, when the first saving status arrives; cancelled in
     * onDestroy.
     */
    private Timer saveTimeoutTimer;
    /**
     * Starts true, so nothing navigates or opens a dialog before the first onResume.
     */
    private boolean paused = true;
    /**
     * Set by the first saving status; lets onResume show the problems dialog if the timeout passed
     * while the activity was paused.
     */
    private boolean savingStarted = false;
    /**
     * Set on success; if success arrives while paused, onResume does the navigation later.
     */
    private boolean analysisComplete = false;

    SavingDataDialog savingDataDialog;
    SavingProblemsDialog savingProblemsDialog;
    /**
     * Uptime in milliseconds when the save timeout was armed; onResume compares it against the
     * same 8-second limit the timer uses.
     */
    long dialogShownTime = 0;

    /**
     * Kept so the retry runnable can resubmit; stays null when the check is disabled.
     */
    private GarnoLixApi api;
    /**
     * Static, so every instance shares it; when true, onCreate builds only the default UI and
     * never starts a check or keeps the screen on.
     */
    public static boolean healthCheckDisabled = false;

    @Override
    public void onBackPressed() {
        // send the app to the background instead of closing this screen
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectHealthCheckActivity(this);
        setContentView(R.layout.activity_health_check);
        headerHelper.bindHeader(findViewById(R.id.header_username_wrapper));

        View largeLogo = findViewById(R.id.large_logo);
        // The large logo is hidden on short displays: a display 800 pixels high hides it, while
        // one 900 pixels high shows it.
        if (getWindowManager().getDefaultDisplay().getHeight() < 850) {
            largeLogo.setVisibility(View.GONE);
        } else {
            largeLogo.setVisibility(View.VISIBLE);
        }

        //initialise Health check UI
        final ImageView analysisImageStep1 = findViewById(R.id.analysis_image_step_1);
        final ImageView analysisImageStep2 = findViewById(R.id.analysis_image_step_2);
        final ImageView analysisImageStep3 = findViewById(R.id.analysis_image_step_3);

        final TextView analysisTextStep1 = findViewById(R.id.analysis_text_step_1);
        final TextView analysisTextStep2 = findViewById(R.id.analysis_text_step_2);
        final TextView analysisTextStep3 = findViewById(R.id.analysis_text_step_3);

        final ProgressBar analysisProgressBarStep1 = findViewById(R.id.analysis_progress_bar_step_1);
        final ProgressBar analysisProgressBarStep2 = findViewById(R.id.analysis_progress_bar_step_2);
        final ProgressBar analysisProgressBarStep3 = findViewById(R.id.analysis_progress_bar_step_3);

        //set default UI
        analysisProgressBarStep1.setProgress(0);
        analysisProgressBarStep2.setProgress(0);
        analysisProgressBarStep3.setProgress(0);

        analysisTextStep1.setAlpha(0.4F);
        analysisTextStep2.setAlpha(0.4F);
        analysisTextStep3.setAlpha(0.4F);

        analysisImageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
        analysisImageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
        analysisImageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));

        // The progress background tint mode is only set when the SDK is above LOLLIPOP_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            analysisProgressBarStep1.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
            analysisProgressBarStep2.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
            analysisProgressBarStep3.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
        }

        // Returning here leaves api null and registers no callbacks, so the screen stays in its
        // default state.
        if (HealthCheckActivity.healthCheckDisabled) {
            return;
        }
        // A stored client id is passed along when there is one; otherwise getInstance gets only
        // the API key.
        final UUID clientId = appSettings.getClientId();
        if (clientId != null) {
            api = GarnoLixApi.getInstance(HealthCheckActivity.this, appSettings.getApiKey(), clientId);
        } else {
            api = GarnoLixApi.getInstance(HealthCheckActivity.this, appSettings.getApiKey());
        }

        api.setAdditionalHealthCheckConfig(getString(R.string.additional_health_check_config_string));
        api.startHealthCheck(healthCheckCallback, new GarnoLixCallback<Float>() {
            @Override
            public void onResponse(Float progress) {
                try {

                    //each health check step takes 33% of progress.
                    int progressStep1 = (int) Math.min(100, (progress / 0.33f) * 100);
                    int progressStep2 = (int) Math.max(0, Math.min(100, ((progress - 0.33f) / 0.33f) * 100));
                    int progressStep3 = (int) Math.max(0, Math.min(100, ((progress - 0.66f) / 0.33f) * 100));

                    // 100 shows the done icon and 0 the disabled icon; anything in between shows
                    // the active icon. Text goes to full alpha once a step has started, and
                    // nothing here dims it back.
                    if (progressStep1 == 100) {
                        analysisImageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
                        analysisTextStep1.setAlpha(1.0f);
                    } else if (progressStep1 == 0) {
                        analysisImageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
                    } else {
                        analysisImageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_active));
                        analysisTextStep1.setAlpha(1.0f);
                    }

                    if (progressStep2 == 100) {
                        analysisImageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
                        analysisTextStep2.setAlpha(1.0f);
                    } else if (progressStep2 == 0) {
                        analysisImageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
                    } else {
                        analysisImageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_active));
                        analysisTextStep2.setAlpha(1.0f);
                    }

                    if (progressStep3 == 100) {
                        analysisImageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
                        analysisTextStep3.setAlpha(1.0f);
                    } else if (progressStep3 == 0) {
                        analysisImageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
                    } else {
                        analysisImageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_active));
                        analysisTextStep3.setAlpha(1.0f);
                    }

                    analysisProgressBarStep1.setProgress(progressStep1);
                    analysisProgressBarStep2.setProgress(progressStep2);
                    analysisProgressBarStep3.setProgress(progressStep3);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        // The screen stays on while the check runs; only the success status clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending save timeout so its task does not run once the activity is gone.
        if (saveTimeoutTimer != null) saveTimeoutTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Does what the callbacks put off while the activity was paused. Navigation after success
        // comes first; otherwise, if saving began more than 8000 ms of uptime ago and the problems
        // dialog is not already added, the saving dialog is swapped for it.
        if (analysisComplete) {
            Intent intent = new Intent(HealthCheckActivity.this, HealthCheckCompleteActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            HealthCheckActivity.this.startActivity(intent);
            HealthCheckActivity.this.finish();
        } else if (savingStarted && !savingProblemsDialog.isAdded() && SystemClock.uptimeMillis() - dialogShownTime > 1000 * 8) {
            savingDataDialog.dismiss();
            savingProblemsDialog.show(getSupportFragmentManager(), "SavingProblemsDialog");
        }
    }

    /**
     * Handles integer status codes from startHealthCheck and retryHealthCheckSubmission. The
     * method is synchronized on this callback object, so codes are handled one at a time, and any
     * code not listed has no effect.
     */
    GarnoLixCallback<Integer> healthCheckCallback = new GarnoLixCallback<Integer>() {
        @Override
        public synchronized void onResponse(Integer response) {
            try {
                switch (response) {
                    case GarnoLixApi.HEALTH_CHECK_ERROR_NO_WIFI: {
                        // The alert cannot be cancelled, so the user can only leave through the
                        // confirm button, which finishes this activity.
                        AlertDialog dialog = (new AlertDialog.Builder(HealthCheckActivity.this))
                                .setMessage(R.string.self_help_unable_to_start_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.self_help_unable_to_start_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.show();
                        // The button is looked up only after show(), because an AlertDialog
                        // creates its buttons when it is shown.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDialogButton));
                    }
                    break;
                    // The timer is not cancelled here but in onDestroy; if it fires first, its
                    // dismiss and show are wrapped in a catch.
                    case GarnoLixApi.HEALTH_CHECK_SUCCESS: {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Dismiss the saving dialogs (which may not be shown) and move on to the
                        // Complete activity.
                        try {
                            savingDataDialog.dismiss();
                        } catch (Exception ignore) {
                        }
                        try {
                            savingProblemsDialog.dismiss();
                        } catch (Exception ignore) {
                        }
                        // The flag is set before the paused check, so a success received in the
                        // background is picked up by onResume.
                        analysisComplete = true;
                        if (!paused) {
                            Intent intent = new Intent(HealthCheckActivity.this, HealthCheckCompleteActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
                    case GarnoLixApi.HEALTH_CHECK_COMPLETE_SENDING_DATA:
                        // Saving has started: arm the timeout first, since showing the saving
                        // dialog throws while the activity is stopped
                        savingStarted = true;
                        // Only the first saving status arms the timer and records dialogShownTime;
                        // later ones only show the saving dialog again if it is not already added.
                        if (saveTimeoutTimer == null) {
                            dialogShownTime = SystemClock.uptimeMillis();
                            saveTimeoutTimer = new Timer();
                            saveTimeoutTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // While paused, the timer task does nothing; onResume
                                            // handles that case by checking dialogShownTime.
                                            if (!paused) {
                                                try {
                                                    savingDataDialog.dismiss();
                                                    savingProblemsDialog.show(getSupportFragmentManager(), "SavingProblemsDialog");
                                                } catch (RuntimeException e) {
                                                }
                                            }
                                        }
                                    });
                                }
                            }, 1000 * 8);
                        }
                        // The isAdded check keeps repeated saving statuses from adding the dialog
                        // fragment twice.
                        if (!savingDataDialog.isAdded()) {
                            savingDataDialog.show(getSupportFragmentManager(), "Dialog03SavingDataDialog");
                        }
                        break;
                    case GarnoLixApi.HEALTH_CHECK_ERROR_NO_INTERNET_RETRY_REQUIRED:
                        // retry the health check submission after a short delay
                        GarnoLixCallback.getHandler().postDelayed(new SafeRunnable() {
                            @Override
                            public void execute() {
                                api.retryHealthCheckSubmission(healthCheckCallback);
                            }
                        }, 500);

                }
            } catch (Exception ignore) {
                // Failures while updating the UI from this callback are ignored.
            }
        }
    };
}
