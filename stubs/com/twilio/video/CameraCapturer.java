// Stand-in for com.twilio.video.CameraCapturer (Twilio Video 6.x API, with String camera ids; see
// Video.java). While a track uses it, it holds the android.hardware.Camera of its camera id open so
// that parameter updates (focus, torch) reach the camera; it captures no frames.
package com.twilio.video;

import android.content.Context;
import android.hardware.Camera;

import tvi.webrtc.Camera1Enumerator;

public class CameraCapturer {
    /** The error code given to Listener.onError when the camera cannot be opened. */
    private static final int ERROR_CAMERA_OPEN_FAILED = 0;

    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched(String newCameraId);

        void onError(int errorCode);
    }

    private final Listener listener;
    private String cameraId;
    private Camera camera;
    private CameraParameterUpdater pendingUpdater;

    public CameraCapturer(Context context, String cameraId, Listener listener) {
        this.cameraId = cameraId;
        this.listener = listener;
    }

    public synchronized String getCameraId() {
        return cameraId;
    }

    public synchronized void switchCamera(String newCameraId) {
        boolean capturing = camera != null;
        stopCapture();
        cameraId = newCameraId;
        if (capturing) {
            startCapture();
        }
        listener.onCameraSwitched(newCameraId);
    }

    /**
     * Applies the update to the open camera, or keeps it until capturing starts.
     */
    public synchronized boolean updateCameraParameters(CameraParameterUpdater cameraParameterUpdater) {
        if (camera == null) {
            pendingUpdater = cameraParameterUpdater;
            return true;
        }
        apply(cameraParameterUpdater);
        return true;
    }

    synchronized void startCapture() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(Camera1Enumerator.getCameraIndex(cameraId));
        } catch (RuntimeException e) {
            listener.onError(ERROR_CAMERA_OPEN_FAILED);
            return;
        }
        if (pendingUpdater != null) {
            apply(pendingUpdater);
            pendingUpdater = null;
        }
    }

    synchronized void stopCapture() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void apply(CameraParameterUpdater cameraParameterUpdater) {
        Camera.Parameters parameters = camera.getParameters();
        cameraParameterUpdater.apply(parameters);
        camera.setParameters(parameters);
    }
}
