package com.garnolix.networkanalyzer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.CameraHelper;
import com.garnolix.networkanalyzer.camera.CameraPreview;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows the back camera's preview with a capture button; the captured photo is handed to
 * PhotoPreviewActivity through its static fields.
 */
public class CameraActivity extends BaseActivity {
    CameraHelper cameraHelper;
    GarnoLixHelper garnoLixHelper;
    AppSettings appSettings;

    private final int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera camera;
    private CameraPreview preview;
    // Index 0 fills the screen, index 1 leaves 96 dp at the bottom for the button, as
    // CameraPreview expects.
    private final List<FrameLayout> layouts = new ArrayList<>();
    private Button captureButton;

    /**
     * True from the permission request until its result; while true, pause tracking is skipped
     * so the permission state is kept.
     */
    private boolean permissionPending = false;

    public void logPause() {
        if (permissionPending) {
            garnoLixHelper.setUserState("pause");
        }
    }

    public void logCameraPermissions() {
        if (permissionPending) {
            garnoLixHelper.setUserState("camera-permission");
        }
    }

    private void startCamera() {
        camera = cameraHelper.openCamera(cameraId);
        if (camera == null) {
            return;
        }
        preview = new CameraPreview(this, camera, layouts, cameraId);
        preview.setFoundOptimalLayoutCallback(new MainThreadCallback<FrameLayout>() {
            @Override
            public void onResult(FrameLayout layout) {
                if (preview.getParent() != layout) {
                    if (preview.getParent() != null) {
                        ((ViewGroup) preview.getParent()).removeView(preview);
                    }
                    layout.addView(preview);
                }
            }
        });
        captureButton.setEnabled(true);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (preview != null && preview.getParent() != null) {
            ((ViewGroup) preview.getParent()).removeView(preview);
        }
        preview = null;
    }

    private void capturePhoto() {
        if (camera == null) {
            return;
        }
        captureButton.setEnabled(false);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                PhotoPreviewActivity.capturedBitmap = bitmap;
                PhotoPreviewActivity.photoAvailable = true;
                PhotoPreviewActivity.photoRotation = cameraHelper.getCameraOrientation(cameraId);
                startActivity(new Intent(CameraActivity.this, PhotoPreviewActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectCameraActivity(this);
        UUID clientId = appSettings.getClientId();
        if (clientId != null) {
            garnoLixHelper.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
        } else {
            garnoLixHelper.initWithApiKey(appSettings.getApiKey());
        }

        // CameraPreview sets RelativeLayout params on the chosen layout, so they sit in a
        // RelativeLayout.
        RelativeLayout root = new RelativeLayout(this);
        FrameLayout fullLayout = new FrameLayout(this);
        root.addView(fullLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout shortLayout = new FrameLayout(this);
        RelativeLayout.LayoutParams shortParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shortParams.bottomMargin = (int) (96 * getResources().getDisplayMetrics().density);
        root.addView(shortLayout, shortParams);
        layouts.add(fullLayout);
        layouts.add(shortLayout);

        captureButton = new Button(this);
        captureButton.setText("Take photo");
        captureButton.setEnabled(false);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(captureButton, buttonParams);
        setContentView(root);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            garnoLixHelper.setUserState("camera-permission");
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 13);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionPending = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (camera == null) {
                startCamera();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MainActivity waits for this to clear its waiting-for-result state.
        sendBroadcast(new Intent("OPEN_CAMERA"));
        if (camera == null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing() && !permissionPending) {
            garnoLixHelper.setUserState("pause");
        }
        releaseCamera();
    }
}
