/*
 * Opens a device camera by id with continuous-picture focus, and reads a camera's sensor
 * orientation, through the legacy android.hardware.Camera API.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;
import android.hardware.Camera;

public class CameraHelper {

    Context context;

    public Camera openCamera(int cameraId){
        Camera cam = null;

        // If Camera.open throws, null is returned; if a later parameter step throws, the opened
        // camera is returned without continuous focus.
        try {
            cam = Camera.open(cameraId);
            Camera.Parameters camParameters = cam.getParameters();
            camParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            cam.setParameters(camParameters);
        } catch (Exception e){
            e.printStackTrace();
        }

        return cam;
    }

    public int getCameraOrientation(int cameraId){
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo.orientation;
    }
}
