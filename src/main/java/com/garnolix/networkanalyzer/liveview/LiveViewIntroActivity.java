/*
 * Shows the live view intro, reports states to the tracker and broadcasts SELECTED_LIVE_VIEW on
 * each resume. The next button checks the camera permission: if it is already granted, it starts
 * LiveViewActiveActivity and finishes; otherwise it asks for the permission with request code 12
 * and sets permissionPending. onRequestPermissionsResult then launches the live view on a grant,
 * offers the app settings screen when the system will no longer ask, or reports the denial.
 * Leaving through the system back key or the back button broadcasts SELECTED_LIVE_VIEW_TERMINATE,
 * and a "remote-live-view" extra of "start-live-view" clicks next automatically during onCreate.
 */
package com.garnolix.networkanalyzer.liveview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

import java.util.UUID;

import javax.inject.Inject;

/**
 * Intro screen of the live view; asks for the camera permission before the
 * LiveViewActiveActivity is started.
 */
public class LiveViewIntroActivity extends BaseActivity {

    @Inject
    HeaderBinder header;
    @Inject
    AppSettings appSettings;
    @Inject
    GarnoLixHelper tracker;

    /**
     * True from a permission request until the result arrives or the activity resumes; while it is
     * set, onPause skips the pause state, since the system permission prompt pauses this activity.
     */
    private boolean permissionPending = false;

    /**
     * Finishing after the start removes the intro from the back stack, so going back from the live
     * view does not return here.
     */
    private void launchLiveView() {
        Intent intent = new Intent(this, LiveViewActiveActivity.class);
        startActivity(intent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Stop keeping the screen on
        finish();
    }

    /**
     * Reports only while a permission request is outstanding, the reverse of onPause, which
     * reports pause only when none is.
     */
    public void trackPause() {
        if (permissionPending) {
            tracker.setUserState("pause");
        }
    }

    public void trackPermissionRequest() {
        if (permissionPending) {
            tracker.setUserState("live-video-camera-permission");
        }
    }


    @Override
    public void onBackPressed() {
        // Leaving this Activity with the back button cancels the live view.
        sendBroadcast(new Intent("SELECTED_LIVE_VIEW_TERMINATE"));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectLiveViewIntroActivity(this);
        // Sets up the tracker as LiveViewActiveActivity does: with the stored client id when there
        // is one, from the key alone otherwise.
        UUID clientId = appSettings.getClientId();
        if (clientId != null) {
            tracker.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
        } else {
            tracker.initWithApiKey(appSettings.getApiKey());
        }

        // Initialize the UI
        setContentView(R.layout.activity_live_view_intro);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Screen on
        header.bindHeader(findViewById(R.id.header_username_wrapper));
        findViewById(R.id.live_view_intro_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                sendBroadcast(new Intent("SELECTED_LIVE_VIEW_TERMINATE"));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Stop keeping the screen on
            }
        });
        final View nextButton = findViewById(R.id.live_view_intro_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable the next button while the click is handled.
                nextButton.setEnabled(false);
                // Only the request branch enables the button again; on the granted branch the
                // activity finishes.
                if (ContextCompat.checkSelfPermission(LiveViewIntroActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            LiveViewIntroActivity.this,
                            new String[] {Manifest.permission.CAMERA},
                            12);
                    tracker.setUserState("live-video-camera-permission");
                    permissionPending = true;
                    nextButton.setEnabled(true);

                } else {
                    launchLiveView();
                }
            }
        });
        // Remote start runs the same click path, so a missing permission is requested straight
        // from onCreate.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String actionType = extras.getString("remote-live-view");
            if ("start-live-view".equals(actionType)) {
                nextButton.callOnClick();
            }
        }
    }

    @Override
    protected void onPause() {
        if (!isFinishing()) {
            if (!permissionPending) {
                tracker.setUserState("pause");
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 12 matches the request code passed by the next button's click handler.
        if (requestCode == 12) {
            if (permissionPending) {
                permissionPending = false;
            }
            // Launch the Live Video Activity if the grants results are present and positive.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchLiveView();
            } else if (permissions.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                // Reached when the request was refused and shouldShowRequestPermissionRationale
                // returns false, which needs API 23 and a non-empty permissions array; the
                // negative button only dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.live_view_intro_permissions_title)
                        .setMessage(R.string.live_view_intro_permissions_message)
                        .setPositiveButton(R.string.live_view_intro_permissions_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.live_view_intro_permissions_deny, null)
                        .create().show();
                // The user has denied the permission and checked "Don't ask again".
                // To deal with this we offer to open the Android settings page so the user
                // can allow the permission there.
            } else {
                // Empty result arrays also end here: grantResults and permissions of length 0 fail
                // both tests above and are reported as denied.
                tracker.setUserState("live-video-camera-permission-denied");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground, including after the permission prompt, reports the
        // selection again and clears any pending flag, so later pauses are tracked again.
        tracker.setUserState("selected-live-view");
        sendBroadcast(new Intent("SELECTED_LIVE_VIEW"));
        if (permissionPending) {
            permissionPending = false;
        }
    }
}
