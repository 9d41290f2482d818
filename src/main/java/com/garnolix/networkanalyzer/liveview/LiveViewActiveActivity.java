/*
 * Runs the live video session screen. It builds the API client and tracker from saved settings and
 * hands the video view and a callback object to a LiveViewHelper. It then reacts to that helper's
 * events by switching between the connecting, connected and room-joined layouts, showing photos,
 * flashing a snapshot overlay and updating the flash and camera buttons. User actions go the other
 * way, from buttons into the helper, and each flash or camera button is disabled on click until
 * the matching callback enables it again. movePointer draws a remote pointer over the video or the
 * shown photo by mapping fractional coordinates onto the visible frame, while the lifecycle
 * methods pause, resume and disconnect the helper, keep the screen on while in front and report
 * user states to the tracker.
 */
package com.garnolix.networkanalyzer.liveview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.LiveViewHelper;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoView;

import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import javax.inject.Inject;

/**
 * This activity will display the live view controller.
 */
public class LiveViewActiveActivity extends BaseActivity {
    /**
     * Static, so every instance shares it; when true, onCreate hides the three progress bars and
     * does not call connect on the helper.
     */
    static public boolean progressBarsHidden = false;
    VideoView videoView;
    @Inject
    AppConfig appConfig;
    @Inject
    GarnoLixHelper tracker;
    @Inject
    AppSettings appSettings;
    // API instance handed to the live view controller.
    private GarnoLixApi api;
    /**
     * Set when the activity is destroyed, so a following disconnect does not broadcast the
     * terminate intent.
     */
    private boolean destroyed = false;
    /**
     * Controller for the live video session and the camera.
     */
    LiveViewHelper controller;
    /**
     * Status labels.
     */
    TextView waitingText, connectingText;
    /**
     * Layout wrappers for the connection states.
     */
    View connectingWrapper, connectedWrapper, roomJoinedWrapper;

    /**
     * Buttons that control the camera properties and actions.
     */
    View
            enableFlashButton,
            disableFlashButton,
            selfieButton,
            rearCameraButton,
            cancelWrapper;
    /**
     * Image display view.
     */
    View imageViewWrapper;
    ImageView imageView;
    ImageView liveDot;
    View imageViewBackButton;
    View snapshotOverlay;

    ImageView pointerView;

    /**
     * Screen position, in parent coordinates, last given to the pointer view by movePointer.
     */
    float pointerX;
    float pointerY;
    /**
     * Cached rectangle, in the parent's coordinates, that pointer fractions map onto; it is
     * measured only while the pointer is GONE, so after hidePointer the next movePointer measures
     * it again.
     */
    float frameWidth;
    float frameHeight;
    float frameLeft;
    float frameTop;

    /**
     * This flag is true after the onConnected event and until onDisconnected.
     */
    private boolean connected = false;

    /**
     * URL of the photo shown in the Image View; reported again as the user state when resuming
     * in that view.
     */
    private String lastPhotoUrl = null;

    /**
     * If we are blocked from connecting, we can block onConnect calls.
     */
    private boolean joinBlocked = false;

    /**
     * Created with the activity on the main thread, so it posts the blink to the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Toggles the live dot's alpha every 500 ms to create a blinking effect.
     */
    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Any alpha other than 0 becomes 0 and 0 becomes 255, so the dot flips every 500 ms
            // until onDestroy removes the callback.
            liveDot.setImageAlpha(liveDot.getImageAlpha() == 0 ? 255 : 0);
            handler.postDelayed(blinkRunnable, 500);
        }
    };

    /**
     * This is a simple listener callbacks that allows the LiveViewHelper to interact with
     * reactive parts of this Activity.
     */
    public final LiveViewHelper.LiveViewCallbacks connectionListener = new LiveViewHelper.LiveViewCallbacks() {
        @Override
        public void onPhotoClosed() {
            // Undoes onPhotoOpened: resets the tracker state, hides the photo layer and lets
            // cancel be used again.
            tracker.setUserState("initiated-live-view");
            imageViewWrapper.setVisibility(View.GONE);
            cancelWrapper.setEnabled(true);
        }

        @Override
        public void onRoomConnected() {
            connectingWrapper.setVisibility(View.GONE);
            connectedWrapper.setVisibility(View.GONE);
            roomJoinedWrapper.setVisibility(View.VISIBLE);
            // Stops the 30 s timeout so the cannot-connect message never replaces the text after
            // joining.
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onPhotoOpened(String photoUrl) {
            imageViewWrapper.setVisibility(View.VISIBLE);
            // Clears the previous bitmap so an old photo is not shown while the new one downloads.
            imageView.setImageBitmap(null);
            // Cancel stays disabled while a photo is shown; onPhotoClosed enables it again.
            cancelWrapper.setEnabled(false);
            new ImageLoadTask(imageView).execute(photoUrl);
            tracker.setUserStateWithPayload("live-view-photo", photoUrl);
            lastPhotoUrl = photoUrl;
        }

        @Override
        public void onCameraSwitchFinished() {
            // Shows the button that switches to the other camera: the selfie button while the back
            // camera is active, the rear button otherwise; both are enabled again since either may
            // have been disabled on click.
            if (controller.isBackCamera()) {
                selfieButton.setVisibility(View.VISIBLE);
                rearCameraButton.setVisibility(View.GONE);
            } else {
                selfieButton.setVisibility(View.GONE);
                rearCameraButton.setVisibility(View.VISIBLE);
            }
            selfieButton.setEnabled(true);
            rearCameraButton.setEnabled(true);
        }

        @Override
        public void onFlashChanged(final boolean flashOn) {
            (new Handler(getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main looper, so this callback may arrive on any thread; the
                    // visible button is always the one that toggles to the opposite state.
                    if (flashOn) {
                        enableFlashButton.setVisibility(View.GONE);
                        disableFlashButton.setVisibility(View.VISIBLE);
                    } else {
                        enableFlashButton.setVisibility(View.VISIBLE);
                        disableFlashButton.setVisibility(View.GONE);
                    }
                    disableFlashButton.setEnabled(true);
                    enableFlashButton.setEnabled(true);
                }
            });
        }

        @Override
        public void onConnected() {
            // After blockJoin, connection events are ignored, leaving connected false and the
            // connecting layout in place.
            if (joinBlocked) {
                return;
            }
            connected = true;
            tracker.setUserState("initiated-live-view");
            connectingWrapper.setVisibility(View.GONE);
            connectedWrapper.setVisibility(View.VISIBLE);
            roomJoinedWrapper.setVisibility(View.GONE);
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onDisconnected() {
            connected = false;
            // Every disconnect closes the screen; the broadcast is the only step skipped once
            // onDestroy has run.
            finish();
            if (!destroyed) {
                // Broadcast a "selected_live_view_terminate" only if the activity has not
                // already been destroyed.
                sendBroadcast(new Intent("SELECTED_LIVE_VIEW_TERMINATE"));
            }
        }

        @Override
        public void onSnapshotTaken() {
            // The overlay is shown for the length of the animation and hidden again in
            // onAnimationEnd; the toast uses a translated label, falling back to the string
            // resource.
            Animation blinkAnimation = AnimationUtils.loadAnimation(
                    LiveViewActiveActivity.this, R.anim.snapshot_taken_animation);
            blinkAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    snapshotOverlay.setVisibility(View.GONE);
                }
            });
            snapshotOverlay.setVisibility(View.VISIBLE);
            snapshotOverlay.startAnimation(blinkAnimation);
            Toast.makeText(LiveViewActiveActivity.this, appConfig.getTranslationOr("liveViewSnapshotTakenLabel", R.string.live_view_snapshot_taken_text), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Kept separate from handler so that removeCallbacksAndMessages(null) on it cancels only the
     * connection timeout and not the blinking dot.
     */
    Handler timeoutHandler = new Handler();
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectingText.setText(appConfig.getTranslationOr("liveViewVideoCantConnectMessage", R.string.live_view_cannot_connect_to_server));
        }
    };

    /**
     * Places the pointer for fractions x and y of the visible frame, where 0..1 spans the frame;
     * it may be called from any thread because the work is posted to the UI thread.
     */
    public void movePointer(float x, float y) {
        pointerX = x;
        pointerY = y;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First show after hidePointer: measure the frame that the fractions refer to,
                // which is the shown photo when the image layer is visible and the video view
                // otherwise.
                if (pointerView.getVisibility() == View.GONE) {
                    if (imageViewWrapper.getVisibility() == View.VISIBLE) {
                        if (imageView == null) {
                            return;
                        }
                        frameHeight = imageView.getHeight();
                        frameWidth = imageView.getWidth();
                        frameTop = imageView.getTop();
                        frameLeft = imageView.getLeft();
                        // Calculate Top-Left X / Y of the image taking up the whole parent area.
                        // Pointer position has to be relative to the image, simply using
                        // the .getTop().getHeight() and .getLeft().getWidth() of the ImageView
                        // will not work for the very common case of a portrait image on a landscape
                        // parent.
                        float ih = imageView.getDrawable().getIntrinsicHeight();
                        float iw = imageView.getDrawable().getIntrinsicWidth();
                        float iwProportionalHeight = frameWidth / iw * ih;
                        float ihProportionalWidth = frameHeight / ih * iw;
                        // Example: a 1000x600 view showing a 300x600 portrait image gives
                        // iwProportionalHeight 2000, which is not below 600, and
                        // ihProportionalWidth 300, which is below 1000, so the frame becomes 300
                        // wide and starts 350 px right of the view's left edge. An image whose
                        // aspect matches the view exactly fails both tests and uses the video view
                        // bounds.
                        if (iw > 0 && iwProportionalHeight < frameHeight) {
                            frameTop += (frameHeight - iwProportionalHeight) / 2;
                            frameHeight = iwProportionalHeight;
                        } else if (ih > 0 && ihProportionalWidth < frameWidth) {
                            frameLeft += (frameWidth - ihProportionalWidth) / 2;
                            frameWidth = ihProportionalWidth;
                        } else {
                            frameHeight = videoView.getHeight();
                            frameWidth = videoView.getWidth();
                            frameTop = videoView.getTop();
                            frameLeft = videoView.getLeft();
                        }
                    } else {
                        frameHeight = videoView.getHeight();
                        frameWidth = videoView.getWidth();
                        frameTop = videoView.getTop();
                        frameLeft = videoView.getLeft();
                    }
                    pointerView.setVisibility(View.VISIBLE);
                    pointerView.bringToFront();

                } else if (pointerView.getVisibility() == View.INVISIBLE) {
                    // A pointer hidden only for being near an edge is shown again once both
                    // fractions are inside 0..1, but the check below hides it again outside
                    // 0.01..0.99.
                    if (x * frameWidth + frameLeft >= frameLeft && x * frameWidth + frameLeft <= (frameLeft + frameWidth) && y * frameHeight + frameTop >= frameTop && y * frameHeight + frameTop <= (frameTop + frameHeight)) {
                        pointerView.setVisibility(View.VISIBLE);
                        pointerView.bringToFront();
                    }

                }

                // Shifts the pointer by a fifth of its own size in whole pixels; for example, x
                // 0.5 on the 300-wide frame above, with the view at left 0 and a 100 px pointer,
                // gives 150 + 350 - 20 = 480.
                pointerX = frameWidth * x + frameLeft - pointerView.getWidth() / 5;
                pointerY = frameHeight * y + frameTop - pointerView.getHeight() / 5;
                // Fractions within 0.01 of an edge hide the pointer as INVISIBLE and keep the
                // cached frame, unlike hidePointer, which sets GONE and forces a new measurement.
                if (x < 0.01 || x > 0.99 || y < 0.01 || y > 0.99) {
                    pointerView.setVisibility(View.INVISIBLE);
                }
                pointerView.setX(pointerX);
                pointerView.setY(pointerY);
            }
        });

    }

    /**
     * Setting GONE, on the UI thread, makes the next movePointer measure the frame again.
     */
    public void hidePointer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pointerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * From this call on, onConnected returns early for the rest of the activity's life; nothing
     * shown resets the block.
     */
    public void blockJoin(boolean block) {
        joinBlocked = true;
    }


    @Override
    public void onBackPressed() {
        // Back first leaves the photo layer; only when no photo is shown does it end the live view
        // and broadcast the terminate intent.
        if (imageViewWrapper.getVisibility() == View.VISIBLE) {
            tracker.setUserState("initiated-live-view");
            controller.closePhoto();
        } else {
            sendBroadcast(new Intent("SELECTED_LIVE_VIEW_TERMINATE"));
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before appSettings, appConfig or tracker is read below.
        getComponent().injectLiveViewActiveActivity(this);
        setContentView(R.layout.activity_live_view_active);

        UUID clientId = appSettings.getClientId();
        String apiKey = appSettings.getApiKey();
        // The client id is optional; without it, the API and the tracker are set up from the key
        // alone.
        api = clientId != null ? GarnoLixApi.getInstance(this, apiKey, clientId) : GarnoLixApi.getInstance(this, apiKey);

        if (clientId != null) {
            tracker.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
        } else {
            tracker.initWithApiKey(appSettings.getApiKey());
        }
        // Initiate the UI elements.
        waitingText = findViewById(R.id.live_view_active_waiting_for_agent);
        connectingText = findViewById(R.id.connecting_to_server);
        connectingWrapper = findViewById(R.id.live_view_active_connecting_wrapper);
        connectedWrapper = findViewById(R.id.live_view_active_connected_wrapper);
        roomJoinedWrapper = findViewById(R.id.live_view_room_joined_wrapper);
        // Starts in the connecting state; onConnected and onRoomConnected swap to the other two
        // layouts.
        connectingWrapper.setVisibility(View.VISIBLE);
        connectedWrapper.setVisibility(View.GONE);
        roomJoinedWrapper.setVisibility(View.GONE);
        // Replaces the connecting text after 30 s unless onRoomConnected or onConnected cancels it
        // first.
        timeoutHandler.postDelayed(timeoutRunnable, 30000);
        // Camera controls.
        enableFlashButton = findViewById(R.id.camera_enable_flash_button);
        disableFlashButton = findViewById(R.id.camera_disable_flash_button);
        cancelWrapper = findViewById(R.id.cancel_wrapper);
        // Image view mode.
        imageViewWrapper = findViewById(R.id.image_view_wrapper);
        imageView = findViewById(R.id.image_view);
        liveDot = findViewById(R.id.live_dot);
        imageViewBackButton = findViewById(R.id.image_view_back_button);
        snapshotOverlay = findViewById(R.id.snapshot_taken_overlay);
        pointerView = findViewById(R.id.pointer);
        // Starts as GONE so that the first movePointer measures the frame.
        pointerView.setVisibility(View.GONE);
        // Initiate the VideoView here.
        videoView = findViewById(R.id.video_view);

        // Aspect fit, which shows the whole frame, is forced whenever pointer sharing is on;
        // otherwise the config chooses between fit and fill.
        videoView.setVideoScaleType(appConfig.isLiveViewPreviewScaleModeFit() || appConfig.isSharePointerEnabled() ? VideoScaleType.ASPECT_FIT : VideoScaleType.ASPECT_FILL);
        // Initiate the LiveViewHelper and begin the connection process.
        controller = new LiveViewHelper(this, videoView, api, connectionListener);

        if (!progressBarsHidden) {
            controller.connect();
        } else {
            findViewById(R.id.live_view_progress_1).setVisibility(View.GONE);
            findViewById(R.id.live_view_progress_2).setVisibility(View.GONE);
            findViewById(R.id.live_view_progress_3).setVisibility(View.GONE);
        }

        String callerName = getString(R.string.live_view_active_waiting_for_agent) + " " + appSettings.getUsername();
        waitingText.setText(callerName);
        // Starts the blinking at once; blinkRunnable then reschedules itself.
        handler.postDelayed(blinkRunnable, 0);
        // Returning false means this listener consumes no touch on the snapshot overlay.
        snapshotOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // Setup cancel button
        cancelWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                sendBroadcast(new Intent("SELECTED_LIVE_VIEW_TERMINATE"));
            }
        });
        // Setup flash buttons
        enableFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until onFlashChanged reports the new state and enables both flash
                // buttons again.
                controller.setFlashEnabled(true);
                enableFlashButton.setEnabled(false);
            }
        });
        disableFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setFlashEnabled(false);
                disableFlashButton.setEnabled(false);
            }
        });
        selfieButton = findViewById(R.id.selfie_button);
        rearCameraButton = findViewById(R.id.rear_camera_button);
        selfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until onCameraSwitchFinished enables it again, which blocks double
                // switches.
                selfieButton.setEnabled(false);
                controller.switchCamera();
            }
        });
        rearCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rearCameraButton.setEnabled(false);
                controller.switchCamera();
            }
        });
        imageViewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.setUserState("initiated-live-view");
                controller.closePhoto();
            }
        });

        // Show the selfie button only if the device has both cameras.
        if (controller.getDualCamera()) {
            selfieButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects before setting destroyed, then drops the pending callbacks of both handlers
        // so neither the blink nor the timeout runs after destruction.
        controller.disconnect();
        handler.removeCallbacks(blinkRunnable);
        timeoutHandler.removeCallbacksAndMessages(null);
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        controller.onPause();
        // Before pausing, disable "keep screen on"
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
        // A finishing activity is not reported as paused, so leaving through cancel or back sends
        // no pause state.
        if (!isFinishing()) {
            tracker.setUserState("pause");
        }
    }

    @Override
    protected void onResume() {
        controller.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on
        super.onResume();
        // States are reported again only after onConnected; before that, resuming reports nothing.
        if (connected) {
            if (imageViewWrapper.getVisibility() == View.VISIBLE) {
                // lastPhotoUrl is the URL of the photo currently shown, so resuming reports the
                // same state as onPhotoOpened did.
                tracker.setUserStateWithPayload("live-view-photo", lastPhotoUrl);
            } else {
                tracker.setUserState("initiated-live-view");
            }
        }
    }

    /**
     * Downloads and decodes one image URL on a background thread and sets it on the given view on
     * the UI thread. Any failure, from a bad URL to an undecodable stream, yields null, which
     * clears the image.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView image;

        public ImageLoadTask(ImageView imageView) {
            this.image = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String imageUrl = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(imageUrl).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            image.setImageBitmap(result);
        }
    }
}
