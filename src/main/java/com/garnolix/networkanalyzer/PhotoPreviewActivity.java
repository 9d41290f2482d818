/*
 * Shows a captured photo handed over through static fields and lets the user retake or send it.
 * submitPhoto does the sending. It first makes sure a username exists, asking analytics to
 * generate one and calling itself again on success, then compresses the bitmap to JPEG and passes
 * it to analytics. Success moves on to PhotoSentActivity and failure shows an error dialog. The
 * submitting flag, read and written under the activity's monitor, blocks both a return to the
 * camera and a second send while a submission runs.
 */
package com.garnolix.networkanalyzer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.dialogs.PhotoPreviewCannotSubmitDialog;
import com.garnolix.onenz.R;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.inject.Inject;

public class PhotoPreviewActivity extends BaseActivity {

    /**
     * Set outside this class before launch. capturedBitmap is both shown and uploaded, while
     * photoRotation only rotates the preview view, not the uploaded bytes.
     */
    public static Bitmap capturedBitmap = null;
    /**
     * Read only in onCreate: with no bitmap the activity closes unless this is true.
     */
    public static boolean photoAvailable = false;
    public static int photoRotation;

    @Inject
    AppSettings appSettings;
    @Inject
    GarnoLixHelper analytics;
    @Inject
    HeaderBinder headerController;
    @Inject
    PhotoPreviewCannotSubmitDialog submitErrorDialog;

    /**
     * Reset in onCreate, set by submitPhoto, and cleared on either failure path. It stays true on
     * success because the activity finishes.
     */
    boolean submitting = false;
    View loadingView;

    /**
     * Synchronized with submitPhoto and its callbacks. While a submission runs, the system back
     * key, the back button and the retake button do nothing.
     */
    synchronized public void returnToCamera() {
        if (submitting) {
            return; // can not exit if a submission is in progress
        }
        Intent intent = new Intent(PhotoPreviewActivity.this, CameraActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Precondition for the upload path: capturedBitmap is non-null. The send button checks this
     * before calling.
     */
    synchronized public void submitPhoto() {

        submitting = true;
        Log.e("PhotoPreviewActivity", "submitToServer " + appSettings.getUsername());
        analytics.setUserState("sending-photo");
        loadingView.setVisibility(View.VISIBLE);
        loadingView.bringToFront();
        // Keeps the screen on during the upload. The username-failure path clears this flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // fetch the username first, then submit again
        if (appSettings.getUsername() == null) {
            // The callback locks the activity again because it runs after this synchronized call
            // has returned.
            analytics.generateUsername(new MainThreadCallback<String>() {
                @Override
                public void onResult(String username) {
                    synchronized (PhotoPreviewActivity.this) {
                        Log.e("PhotoPreviewActivity", "Look at the username: " + username);
                        if (username == null) {
                            submitting = false;
                            loadingView.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            // The isAdded check keeps a second failure from adding the same
                            // injected dialog instance twice.
                            if (!submitErrorDialog.isAdded()) {
                                submitErrorDialog.show(getSupportFragmentManager(), "DialogPhotoPreviewCannotSubmit");
                            }
                        } else {
                            appSettings.setUsername(username);
                            // With the username now stored, this second call skips the lookup and
                            // goes straight to the upload.
                            submitPhoto();
                        }
                    }
                }
            });
            return;
        }


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 80 of 100. The whole JPEG is held in memory before it is handed to trackPhoto.
        capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] bitmapByteArray = bos.toByteArray();
        analytics.trackPhoto(bitmapByteArray, new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean success) {
                synchronized (PhotoPreviewActivity.this) {
                    if (!success) {
                        analytics.setUserState("sending-failed");
                        loadingView.setVisibility(View.GONE);

                        // showing the dialog may throw an IllegalStateException
                        try {
                            if (!submitErrorDialog.isAdded()) {
                                submitErrorDialog.show(getSupportFragmentManager(), "DialogPhotoPreviewCannotSubmit");
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // Cleared after the dialog, so the user can retry the send or go back to
                        // the camera.
                        submitting = false;

                    } else {
                        analytics.setUserState("sent-photo");

                        Intent intent = new Intent(PhotoPreviewActivity.this, PhotoSentActivity.class);
                        // SINGLE_TOP reuses a PhotoSentActivity already at the top instead of
                        // stacking another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        returnToCamera();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectPhotoPreviewActivity(this);
        setContentView(R.layout.activity_photo_preview);
        headerController.bindHeader(findViewById(R.id.header_username_wrapper));
        UUID clientId = appSettings.getClientId();
        if (clientId != null) {
            analytics.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
        } else {
            analytics.initWithApiKey(appSettings.getApiKey());
        }
        loadingView = findViewById(R.id.photo_preview_loading_wrapper);
        // A recreated activity starts idle even if the previous instance was mid-submission.
        submitting = false;

        // With no bitmap but photoAvailable true, the screen stays open with an empty preview, and
        // the send button's null check blocks any upload.
        if (capturedBitmap != null) {
            ImageView previewImage = findViewById(R.id.photo_preview_image);
            previewImage.setRotation(photoRotation);
            previewImage.setImageBitmap(capturedBitmap);
        } else if (!photoAvailable) {
            finish();
            return;
        }

        findViewById(R.id.photo_preview_back_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnToCamera();
                    }
                });

        findViewById(R.id.photo_preview_retake_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnToCamera();
                    }
                });

        findViewById(R.id.photo_preview_send_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Quick guard on the UI thread; submitPhoto sets the flag itself under the
                        // lock. Without a bitmap there is nothing to send.
                        if (submitting || capturedBitmap == null) {
                            return;
                        } else {
                            submitPhoto();
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause caused by finishing, such as moving on after a send, is not reported as "pause".
        if (!this.isFinishing()) {
            analytics.setUserState("pause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, not only the first.
        analytics.setUserState("took-photo");
    }
}
