/*
 * Shows a remote photo full screen and places a pointer over it at points given as fractions of
 * the image. onCreate injects dependencies, initialises remoteClient, holds a full wake lock and
 * starts a background download that notifies remoteClient when it is done. updatePointer and
 * hidePointer post their view changes to the UI thread and share cached image bounds, while the
 * lifecycle methods report state to remoteClient and MainApplication.
 */
package com.garnolix.networkanalyzer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

import java.net.URL;
import java.util.UUID;

public class ViewPhotoActivity extends BaseActivity {

    ImageView photoView;
    View backButton;
    /**
     * Its visibility doubles as state: GONE means the image bounds have not been measured yet,
     * INVISIBLE means the last point was within 1% of an edge, and VISIBLE means the pointer is
     * shown.
     */
    ImageView pointerView;

    PowerManager.WakeLock wakeLock;

    AppSettings appSettings;

    GarnoLixHelper remoteClient;

    AppConfig appConfig;

    private String imageUrl;
    float pointerX, pointerY;
    /**
     * Bounds of the visible image, starting from photoView's own left, top, width and height; they
     * are measured only while pointerView is GONE and reused by later calls.
     */
    float photoHeight, photoWidth, photoTop, photoLeft;

    /**
     * Takes x and y as fractions of the image, 0 to 1, which the UI-thread runnable then turns
     * into screen positions in pointerX and pointerY.
     */
    public void updatePointer(final float x, final float y) {
        this.pointerX = x;
        this.pointerY = y;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //determine the bounds of the image content to calculate pointer coordinates
                if(ViewPhotoActivity.this.pointerView.getVisibility() == View.GONE) {
                    // Before the image has loaded there is nothing to measure, so returning here
                    // leaves pointerView GONE and the next call tries again.
                    if (photoView == null || photoView.getDrawable() == null) {
                        return;
                    }

                    photoHeight = photoView.getHeight();
                    photoWidth = photoView.getWidth();
                    photoTop = photoView.getTop();
                    photoLeft = photoView.getLeft();

                    //compare the view's aspect ratio with the image's to find where the image is letterboxed
                    float screenAspectRatio = photoHeight / photoWidth;

                    float intrinsicHeight = photoView.getDrawable().getIntrinsicHeight();
                    float intrinsicWidth = photoView.getDrawable().getIntrinsicWidth();
                    float photoAspectRatio  = intrinsicHeight / intrinsicWidth;
                    // Example: a 1000×2000 view (ratio 2.0) with a 4000×3000 image (ratio 0.75)
                    // gives actualHeight 3000×(1000/4000)=750, so photoTop moves down by
                    // (2000−750)/2=625 and photoHeight becomes 750; this assumes the image is
                    // scaled to fit and centred.
                    if (photoAspectRatio < screenAspectRatio) {
                        //bars on the top and bottom
                        float actualHeight = intrinsicHeight * (photoWidth / intrinsicWidth);
                        photoTop += (photoHeight - actualHeight) / 2.f;
                        photoHeight = actualHeight;
                    }
                    else {
                        //bars on the left and right
                        float actualWidth = intrinsicWidth * (photoHeight / intrinsicHeight);
                        // Example: a 1000×500 view (ratio 0.5) with a 1000×2000 image (ratio 2.0)
                        // gives actualWidth 250, so photoLeft moves right by 375 and photoWidth
                        // becomes 250; equal ratios also land here and leave the bounds unchanged.
                        photoLeft += (photoWidth - actualWidth) / 2.f;
                        photoWidth = actualWidth;
                    }

                    ViewPhotoActivity.this.pointerView.setVisibility(View.VISIBLE);
                    ViewPhotoActivity.this.pointerView.bringToFront();

                } else if(ViewPhotoActivity.this.pointerView.getVisibility() == View.INVISIBLE) {
                    // Because photoLeft and photoTop cancel on both sides, this only checks that
                    // x and y are in the 0 to 1 range.
                    if(x * photoWidth + photoLeft >= photoLeft && x * photoWidth + photoLeft <=  photoWidth + photoLeft
                        && y * photoHeight + photoTop >= photoTop && y * photoHeight + photoTop <=  photoHeight + photoTop) {
                        // Re-shows a pointer hidden by an earlier edge check; a point still within
                        // 1% of an edge passes this test and is hidden again below in the same
                        // pass.
                        ViewPhotoActivity.this.pointerView.setVisibility(View.VISIBLE);
                        ViewPhotoActivity.this.pointerView.bringToFront();
                    }
                }

                //use the x and y coordinates sent to map the pointer to the content of image view photo
                ViewPhotoActivity.this.pointerX = x * photoWidth + photoLeft - pointerView.getWidth() / 5;
                // Example: x=0.5, photoWidth 750, photoLeft 125 and a 100-pixel-wide pointer give
                // 375+125−20=480; the /5 offsets are integer divisions of the pointer's size.
                ViewPhotoActivity.this.pointerY = y * ViewPhotoActivity.this.photoHeight + photoTop - pointerView.getHeight() / 5;

                // Hide the pointer when it is near the edge of the image
                if(x < 0.01 || x > 0.99|| y < 0.01 || y > 0.99) {
                    // INVISIBLE rather than GONE, so the cached bounds are kept, and the position
                    // below is still updated.
                    pointerView.setVisibility(View.INVISIBLE);
                }

                pointerView.setX(ViewPhotoActivity.this.pointerX);
                pointerView.setY(ViewPhotoActivity.this.pointerY);
            }
        });
    }

    /**
     * GONE makes the next updatePointer call re-measure the image bounds before showing the
     * pointer.
     */
    public void hidePointer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewPhotoActivity.this.pointerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Release the wake lock
        try {
            // WakeLock.release throws when the lock is not held; onStop releases too, so whichever
            // call comes second fails and is caught.
            wakeLock.release();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        // Notify remote control
        remoteClient.notifyRemotePhotoClosed();
        // Reported before super.onBackPressed; if that call finishes the activity, onPause sees
        // isFinishing() and does not replace this state with pause.
        remoteClient.setUserState("remote-control-image-closed");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before the reads of appSettings and remoteClient below, which stay unset until
        // injection.
        getComponent().inject(this);
        setContentView(R.layout.activity_view_photo);

        UUID clientId = appSettings.getClientId();
        if(clientId != null) {
            remoteClient.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
        }
        else {
            remoteClient.initWithApiKey(appSettings.getApiKey());
        }

        // Keep the screen on while the photo is shown
        final PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Garnolix::ViewPhotoWakelock");
        wakeLock.acquire();

        imageUrl = getIntent().getStringExtra("REMOTE_CONTROL_IMAGE_URL");
        photoView = findViewById(R.id.view_photo_image_view);
        backButton = findViewById(R.id.view_photo_back_button);
        pointerView = findViewById(R.id.view_photo_pointer);
        pointerView.setVisibility(View.GONE);

        photoView.setImageBitmap(null);
        new ImageLoadTask(photoView).execute(imageUrl);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPhotoActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainApplication)getApplication()).pauseRemoteControl(this);
        if(!isFinishing()) {
            remoteClient.setUserState("pause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication)getApplication()).resumeRemoteControl(this);
        // Each resume replaces the pause state set in onPause with the open image and its URL.
        remoteClient.setUserStateWithPayload("remote-control-image-opened", imageUrl);
        sendBroadcast(new Intent("REMOTE_CONTROL_LOAD_IMAGE"));
    }

    @Override
    protected void onStop() {

        // Release wake lock if still held
        if (wakeLock != null) {
            try {
                wakeLock.release();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onStop();
    }

    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String imageUrl = urls[0];
            Bitmap bitmap = null;
            try {
                // Any failure, from a bad or null URL to an unreadable stream, is caught and
                // yields null; decodeStream also returns null for data it cannot decode.
                bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null result leaves photoView without an image, and the
            // remote is still told the photo opened.
            imageView.setImageBitmap(result);

            // Notify remote control
            remoteClient.notifyRemotePhotoOpened();
        }
    }
}
