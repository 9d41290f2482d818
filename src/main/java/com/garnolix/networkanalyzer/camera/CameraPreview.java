/*
 * Shows a live camera preview in a SurfaceView and sizes it to one of two host layouts. At
 * construction and on every surface change it builds two candidate screen sizes: the full display,
 * and the display with 96 dp less height. findOptimalPreview then picks the supported preview size
 * closest in aspect ratio and returns the FrameLayout at the same list index as the candidate it
 * matched. surfaceCreated attaches the holder and starts the preview. surfaceChanged sets the
 * display orientation, stops the preview, re-picks the size, resizes the layout, applies the
 * parameters and restarts. The chosen layout goes to an optional callback, and releasing the
 * camera is left to the owner.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garnolix.networkanalyzer.MainThreadCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages Camera Display
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {


    private Activity activity;
    private SurfaceHolder holder;
    private Camera camera;
    private FrameLayout layout;
    /**
     * Parallel to the screen-size candidates: index 0 goes with the full display and index 1 with
     * the reduced height, so it needs at least two entries.
     */
    private List<FrameLayout> layouts;

    /**
     * Receives the chosen layout after each surfaceChanged, and at once on registration if a
     * layout is already chosen.
     */
    private MainThreadCallback<FrameLayout> optimalLayoutCallback;

    /**
     * Passed to Camera.getCameraInfo in surfaceChanged, so it must be the id the given camera was
     * opened with.
     */
    private int cameraId = 0;

    /**
     * Delivers the current layout immediately when one exists, so a caller registering after
     * construction still gets it; later surface changes call it again.
     */
    public void setFoundOptimalLayoutCallback(MainThreadCallback<FrameLayout> callback){
        this.optimalLayoutCallback = callback;
        if(this.layout != null && callback != null){
            callback.onResult(this.layout);
        }
    }

    /**
     * The camera must already be open, because its parameters are read here; the pick made here
     * gives this.layout a value before any surface exists.
     */
    public CameraPreview(Activity activity, Camera camera, List<FrameLayout> layouts, int cameraId) {
        super(activity);

        this.activity = activity;

        this.camera = camera;

        this.cameraId = cameraId;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // deprecated setting, needed on old Android versions
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.layouts = layouts;
        this.layout = null;

        Camera.Parameters parameters = this.camera.getParameters();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        List<Camera.Size> sizes = new ArrayList<>();
        sizes.add(camera.new Size(displayMetrics.widthPixels, displayMetrics.heightPixels));
        // Second candidate: height converted to dp, reduced by 96 dp and converted back, e.g. 1920
        // px at density 3 is 640 dp, minus 96 gives 544 dp, or 1632 px.
        sizes.add(camera.new Size(displayMetrics.widthPixels,  (int)(((displayMetrics.heightPixels / displayMetrics.density) - 96) * displayMetrics.density)));
        // findOptimalPreview returns null when either list is null, and this code reads size.first
        // directly, so the camera must report supported preview sizes.
        Pair<Camera.Size, FrameLayout> size = findOptimalPreview(parameters.getSupportedPreviewSizes(), sizes);
        parameters.setPreviewSize(size.first.width, size.first.height);
		this.layout = size.second;
    }

    /**
     * Compares every pair of screen candidate and camera size by long-side over short-side ratio,
     * so portrait and landscape sizes compare alike; with an empty camera list both parts of the
     * pair are null.
     */
    private Pair<Camera.Size, FrameLayout> findOptimalPreview(List<Camera.Size> cameraSizes, List<Camera.Size> screenSizes){
        if(cameraSizes == null || screenSizes == null){
            return null;
        }

        Camera.Size bestCameraSize = null;
        FrameLayout bestLayout = null;
        float bestSizeDiff = Float.MAX_VALUE;
        float bestRatioDiff = Float.MAX_VALUE;

        for(int i=0;i<screenSizes.size();i++){
            Camera.Size screenSize = screenSizes.get(i);

            int sHeight = screenSize.height;
            int sWidth = screenSize.width;

            float screenLongSide = (sHeight > sWidth) ? sHeight : sWidth;
            float screenShortSide = (sHeight > sWidth) ? sWidth : sHeight;
            float screenRatio = screenLongSide / screenShortSide;

            for (Camera.Size size : cameraSizes) {
                int cHeight = size.height;
                int cWidth = size.width;

                float cameraLongSide = (cHeight > cWidth) ? cHeight : cWidth;
                float cameraShortSide = (cHeight > cWidth) ? cWidth : cHeight;
                float cameraRatio = cameraLongSide / cameraShortSide;

                // Example: screen 1080x1920 (ratio about 1.778) against camera 1920x1080 gives
                // ratioDiff 0 and sizeDiff 0, while the 1080x1632 candidate (ratio about 1.511)
                // against the same camera size gives ratioDiff about 0.267.
                float sizeDiff = Math.abs(screenShortSide - cameraShortSide);
                float ratioDiff = Math.abs(screenRatio - cameraRatio);

                // prefer the closest aspect ratio, then the closest short side
                if ((ratioDiff == bestRatioDiff && sizeDiff <= bestSizeDiff) || (ratioDiff < bestRatioDiff)) {
                    // A later pair with the same ratio difference and no larger size difference
                    // replaces the earlier one, so ties go to the later camera size or screen
                    // candidate.
                    bestSizeDiff = sizeDiff;
                    bestRatioDiff = ratioDiff;
                    bestCameraSize = size;
                    // The layout is taken at the screen candidate's index, which is why layouts
                    // must be at least as long as screenSizes.
                    bestLayout = this.layouts.get(i);
                }
            }
        }

        return new Pair<>(bestCameraSize, bestLayout);
    }

    /**
     * Only an IOException from attaching the holder is caught and logged, and in that case
     * startPreview is skipped.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Stays 0 if the display reports a rotation outside the four Surface constants.
        int degrees = 0;

        switch (activity.getWindowManager().getDefaultDisplay()
                .getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Log.e("CAMROTATE","it's front facing");
            // Front camera: sensor angle plus display angle, then taken from 360 for the mirror,
            // e.g. sensor 270 at rotation 90 gives (360 - (270 + 90) % 360) % 360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: sensor angle minus display angle, with 360 added to keep it
            // non-negative, e.g. sensor 90 at rotation 270 gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }

        // Orientation is set before the surface check below, so it applies even when the method
        // returns early.
        camera.setDisplayOrientation(result);

        if (this.holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview is stopped before the new size is set and applied further down, as the
            // Camera API requires for a preview-size change.
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        Camera.Parameters parameters = camera.getParameters();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        List<Camera.Size> sizes = new ArrayList<>();
        sizes.add(camera.new Size(displayMetrics.widthPixels, displayMetrics.heightPixels));
        sizes.add(camera.new Size(displayMetrics.widthPixels,  (int)(((displayMetrics.heightPixels / displayMetrics.density) - 96) * displayMetrics.density)));

        // These hold the preview width and height as seen on screen; they are swapped below when
        // the display is turned 90 or 270 degrees.
        float previewWidth = parameters.getPreviewSize().height;
        float previewHeight = parameters.getPreviewSize().width;

        Pair<Camera.Size, FrameLayout> size;

        // Both branches choose the size the same way; only here are previewWidth and previewHeight
        // replaced by the new size, while the other branch keeps the values from the size in
        // effect before this call.
        if(degrees == 90 || degrees == 270){
            size = findOptimalPreview(parameters.getSupportedPreviewSizes(), sizes);
            parameters.setPreviewSize(size.first.width, size.first.height);

            previewWidth = parameters.getPreviewSize().width;
            previewHeight = parameters.getPreviewSize().height;

            this.layout = size.second;
        } else {
            size = findOptimalPreview(parameters.getSupportedPreviewSizes(), sizes);
            parameters.setPreviewSize(size.first.width, size.first.height);
            this.layout = size.second;
        }

        if(optimalLayoutCallback != null) {
            optimalLayoutCallback.onResult(this.layout);
        }

        // Each multiplier is layout size over preview size, so multiplying back below gives about
        // the layout's current size, e.g. 1080 / 1632 times 1632 gives 1080.
        float widthMultiplier = this.layout.getWidth()/previewWidth;
        float heightMultiplier = this.layout.getHeight()/previewHeight;

        try {
            // Any exception from setting the params is swallowed, so the camera is still
            // reconfigured and restarted.
            this.layout.setLayoutParams(
                    new RelativeLayout.LayoutParams((int) (previewWidth * widthMultiplier), (int) (previewHeight * heightMultiplier))
            );
        }catch(Exception e){

        }

        Log.e("WTFWTFWTF","degress:        "+degrees);
        Log.e("WTFWTFWTF","cameraWidth:    "+previewWidth);
        Log.e("WTFWTFWTF","cameraHeight:   "+previewHeight);
        Log.e("WTFWTFWTF","screenWidth:    "+this.layout.getWidth());
        Log.e("WTFWTFWTF","screenHeight:   "+this.layout.getHeight());
        Log.e("WTFWTFWTF","sizeMultiplier: "+widthMultiplier + ", " + heightMultiplier);
        Log.e("WTFWTFWTF","calculatedWidth:    "+this.layout.getLayoutParams().width);
        Log.e("WTFWTFWTF","calculatedHeight:   "+this.layout.getLayoutParams().height);

        camera.setParameters(parameters);



        // start preview with new settings
        try {
            // A start failure is only logged, leaving the preview stopped.
            camera.startPreview();
        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }
}
