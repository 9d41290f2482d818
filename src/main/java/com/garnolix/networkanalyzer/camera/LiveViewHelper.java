/*
 * Streams a device camera as a local video track into a video room and keeps that track in step
 * with the app's lifecycle. The constructor picks a camera and registers liveViewHandler with the
 * API. connect() then asks the API for a live-view client, whose token arrives in onTokenReceived
 * and is used to join the room. roomListener.onConnected rebuilds and publishes the track. Pause
 * and resume, and photo open and close, tear the track down and rebuild it, with setupTrack
 * checking paused and openPhoto. Most handler and room callbacks lock the helper while changing
 * state and post UI callbacks to the main looper.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixLiveViewHandler;
import com.twilio.video.CameraCapturer;
import com.twilio.video.CameraParameterUpdater;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoFormat;
import com.twilio.video.VideoView;

import java.util.ArrayList;
import java.util.List;

import tvi.webrtc.Camera1Enumerator;

/**
 * Streams one camera as a local video track into a video room whose token comes from the GarnoLix
 * API. The track exists only while not paused, no photo is open and the helper is not disabled.
 */
public class LiveViewHelper {
    private final Context context;
    private final VideoView videoView;
    private final GarnoLixApi api;
    private final LiveViewCallbacks listener;

    /**
     * The single live track, or null while paused, while a photo is open, when disabled, or after
     * teardown. setupTrack always tears down before it creates, so at most one track exists.
     */
    private LocalVideoTrack videoTrack;
    /**
     * Room from the latest Video.connect call. The reference is kept after disconnecting, so the
     * publish checks also test getLocalParticipant.
     */
    private Room room;
    /**
     * Stays null when the helper was disabled at construction or when the device reports neither a
     * back nor a front camera.
     */
    private CameraCapturer capturer;
    private final String tag = "LiveViewHelper";

    /**
     * True only when a back camera was chosen and a front camera also exists. A front-only device
     * leaves it false.
     */
    private boolean dualCamera = false;
    /**
     * Static, so it is shared by every instance. When set before construction, no capturer is made
     * and no handler is registered. setupTrack checks it again on each call.
     */
    static public boolean disabled = false;
    /**
     * Set by disconnect and cleared by connect. While true, a token that arrives starts no room,
     * and a failed connect is not retried.
     */
    private boolean userDisconnected = false;
    /**
     * Becomes true when a token arrives and false when the room connects or the API reports a
     * disconnect. While it is true, switchCamera does not switch.
     */
    private boolean roomConnecting = false;
    private boolean paused = false;
    /**
     * Id of the photo shown in place of the live view. While it is non-null, setupTrack builds no
     * track.
     */
    private String openPhoto = null;

    public interface LiveViewCallbacks {
        void onPhotoClosed();

        void onRoomConnected();

        void onPhotoOpened(final String photoId);

        void onCameraSwitchFinished();

        void onFlashChanged(final boolean status);

        void onConnected();

        void onDisconnected();

        void onSnapshotTaken();
    }

    public LiveViewHelper(
           Context context,
           VideoView videoView,
           GarnoLixApi api,
           LiveViewCallbacks listener
    ) {
        this.context = context;
        this.videoView = videoView;
        this.api = api;
        this.listener = listener;

        // When disabled, the constructor leaves the capturer null and registers no handler, so no
        // API events reach this helper.
        if (disabled) {
            return;
        }

        // A back camera is preferred. The front camera is used only when no back-facing device is
        // enumerated.
        String backCamera = findBackCamera();
        if (backCamera != null) {
            capturer = new CameraCapturer(context, backCamera, cameraListener);
            if (findFrontCamera() != null) {
                dualCamera = true;
            }
        } else {
            String frontCamera = findFrontCamera();
            if (frontCamera != null) {
                capturer = new CameraCapturer(context, frontCamera, cameraListener);
            } else {
                capturer = null;
            }
        }

        // From here on, tokens, connect results, flash toggles and photo events from the API are
        // routed into liveViewHandler.
        api.setLiveViewHandler(liveViewHandler);
    }

    /**
     * Returns the first back-facing device name in enumerator order, or null when there is none.
     * findFrontCamera does the same for front-facing devices.
     */
    private String findBackCamera() {
        Camera1Enumerator enumerator = new Camera1Enumerator();
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                return deviceName;
            }
        }
        return null;
    }

    private String findFrontCamera() {
        Camera1Enumerator enumerator = new Camera1Enumerator();
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return deviceName;
            }
        }
        return null;
    }

    /**
     * Rebuilds the track from scratch at WVGA dimensions, attaches it to the view and applies
     * focus settings. It publishes only if the room already has a local participant. Otherwise
     * roomListener.onConnected calls this method again once joined.
     */
    private synchronized void setupTrack() {
        if (disabled) {
            return;
        }

        Log.d(tag, "setupTrack");
        // Tearing down first means that repeated calls from onResume, onClosePhoto and room
        // connection release the previous track instead of stacking a second one.
        teardownTrack();
        if (paused || openPhoto != null) {
            return;
        }
        VideoFormat format = new VideoFormat(VideoDimensions.WVGA_VIDEO_DIMENSIONS, 0);
        videoTrack = LocalVideoTrack.create(context, true, capturer, format);
        videoTrack.addSink(videoView);
        videoTrack.enable(true);
        capturer.updateCameraParameters(new CameraParameterUpdater() {
            @Override
            public void apply(Camera.Parameters parameters) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();

                // The listener hears about flash only on cameras that offer torch mode, and is
                // told it is off.
                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    listener.onFlashChanged(false);
                }
                // Prefer continuous focus, falling back to auto focus
                if (supportedFocusModes != null) {
                    // Focus modes are tried in order: continuous video, then continuous picture,
                    // then auto. If none is supported, the camera default is kept.
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
            }
        });

        // If the room is not joined yet, the track exists only locally and is shown in the view.
        if (room != null && room.getLocalParticipant() != null) {
            room.getLocalParticipant().publishTrack(videoTrack);
        }
    }

    /**
     * Repeated calls return early once videoTrack is null. The track is unpublished only when the
     * local participant lists any video tracks, then disabled and released.
     */
    private synchronized void teardownTrack() {
        Log.d(tag, "teardownTrack");
        if (videoTrack == null) {
            return;
        }
        if (room != null && room.getLocalParticipant() != null) {
            if (room.getLocalParticipant().getLocalVideoTracks().size() > 0) {
                room.getLocalParticipant().unpublishTrack(videoTrack);
            }
        }
        videoTrack.enable(false);
        videoTrack.release();
        videoTrack = null;
    }

    /**
     * Takes the same path as a close request from the API: it sends the closed state, clears
     * openPhoto and rebuilds the track.
     */
    public void closePhoto() {
        Log.d(tag, "closePhoto");
        liveViewHandler.onClosePhoto();
    }

    /**
     * The track is built before the API is contacted, but it is published only after the room
     * connects. Clearing userDisconnected lets the coming token start a room.
     */
    public synchronized void connect() {
        Log.i(tag, "connect()");

        setupTrack();
        userDisconnected = false;
        api.connectLiveViewClient();
    }

    public synchronized void disconnect() {
        Log.i(tag, "disconnect()");

        // The flag is set before the API and room are torn down, so a late token or connect
        // failure is ignored instead of reconnecting.
        userDisconnected = true;

        teardownTrack();

        api.disconnectLiveViewClient();
        if (room != null) {
            room.disconnect();
        }
    }

    /**
     * Requires a non-null capturer.
     */
    public boolean isBackCamera() {
        return new Camera1Enumerator().isBackFacing(capturer.getCameraId());
    }

    public synchronized void onPause() {
        Log.d(tag, "onPause");
        paused = true;
        teardownTrack();
    }

    public synchronized void onResume() {
        Log.d(tag, "onResume");
        paused = false;
        setupTrack();
    }

    /**
     * Sets torch on or off only when the camera supports torch mode. The listener is notified only
     * in that case.
     */
    public void setFlashEnabled(final boolean enabled) {
        Log.d(tag, "setFlashStatus " + enabled);
        capturer.updateCameraParameters(new CameraParameterUpdater() {
            @Override
            public void apply(Camera.Parameters parameters) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();

                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    listener.onFlashChanged(enabled);
                }
            }
        });
    }

    public boolean getDualCamera() {
        return dualCamera;
    }

    /**
     * Targets the first camera that faces the other way from the current one. On a single-camera
     * device nothing is found and nothing happens. While a room is connecting, the switch is
     * skipped but onCameraSwitchFinished is still reported.
     */
    public void switchCamera() {
        Log.d(tag, "switchCamera");
        String cameraSwitch = null;
        Camera1Enumerator enumerator = new Camera1Enumerator();
        if (enumerator.isBackFacing(capturer.getCameraId())) {
            for (String camName : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(camName)) {
                    cameraSwitch = camName;
                    break;
                }
            }
        } else {
            for (String camName : enumerator.getDeviceNames()) {
                if (enumerator.isBackFacing(camName)) {
                    cameraSwitch = camName;
                    break;
                }
            }
        }
        if (cameraSwitch != null) {
            if (roomConnecting) {
                listener.onCameraSwitchFinished();
            } else {
                capturer.switchCamera(cameraSwitch);
            }
        }
    }

    public void toggleFlash() {
        Log.d(tag, "toggleFlashStatus");
        capturer.updateCameraParameters(new CameraParameterUpdater() {
            @Override
            public void apply(Camera.Parameters parameters) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();

                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    // Current mode OFF turns the torch on and reports true. Any other mode, such
                    // as TORCH, turns it off and reports false.
                    boolean incomingStatus = parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF);
                    parameters.setFlashMode(incomingStatus ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    listener.onFlashChanged(incomingStatus);
                }
            }
        });
    }

    /**
     * Only camera switches are handled. First-frame and error events are ignored.
     */
    CameraCapturer.Listener cameraListener = new CameraCapturer.Listener() {
        @Override
        public void onFirstFrameAvailable() {

        }

        @Override
        public void onCameraSwitched(String incomingCamId) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // After a switch, flash is reported as off together with the finish signal,
                    // both on the main thread.
                    listener.onFlashChanged(false);
                    listener.onCameraSwitchFinished();
                }
            });
        }

        @Override
        public void onError(int i) {

        }
    };

    private final GarnoLixLiveViewHandler liveViewHandler = new GarnoLixLiveViewHandler() {
        @Override
        public void onTokenReceived(String token, String roomId) {
            synchronized (LiveViewHelper.this) {
                Log.d(tag, "GarnoLixLiveViewHandler.onTokenReceived() " + roomId);
                // The room joins with an empty video track list. setupTrack publishes the live
                // track after roomListener.onConnected.
                roomConnecting = true;
                if (userDisconnected) {
                    return;
                }

                ArrayList<LocalVideoTrack> localVideoTracks = new ArrayList<>();

                ConnectOptions connectOptions = new ConnectOptions.Builder(token)
                        .roomName(roomId)
                        .videoTracks(localVideoTracks)
                        .build();
                // Replaces any earlier room reference. Room events go to roomListener.
                room = Video.connect(context, connectOptions, roomListener);
            }
        }

        @Override
        public void onConnected() {
            synchronized (LiveViewHelper.this) {
                Log.d(tag, "GarnoLixLiveViewHandler.onConnected()");

                api.liveViewInitializeRoom();

                final Handler handler = new Handler(context.getMainLooper());

                // If the app paused while connecting, any track built in the meantime is released.
                if (paused) {
                    teardownTrack();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnected();
                    }
                });
            }
        }

        @Override
        public void onToggleFlash() {
            Log.d(tag, "GarnoLixLiveViewHandler.onToggleFlash()");
            toggleFlash();
        }

        @Override
        public void onConnectFailed() {
            synchronized (LiveViewHelper.this) {
                Log.d(tag, "GarnoLixLiveViewHandler.onConnectFailed");
                // Each failure triggers a new connect attempt, with no limit, until disconnect
                // sets userDisconnected.
                if (!userDisconnected) {
                    api.connectLiveViewClient();
                }
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(tag, "GarnoLixLiveViewHandler.disconnected()");
            // Clearing this lets switchCamera switch again after the API connection drops.
            roomConnecting = false;
            if (room != null) {
                room.disconnect();
            }
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnected();
                }
            });
        }

        @Override
        public void onSnapshotTaken() {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(tag, "GarnoLixLiveViewHandler.onSnapshotTaken()");

                    listener.onSnapshotTaken();
                }
            });
        }

        @Override
        public void onOpenPhoto(final String photoId) {
            synchronized (LiveViewHelper.this) {
                Log.d(tag, "GarnoLixLiveViewHandler.onOpenPhoto() " + photoId);

                final Handler handler = new Handler(context.getMainLooper());

                // The photo id is URI-encoded into the state message. For example, "a b" becomes
                // "live-view-photo-opened:a%20b".
                api.liveViewSendState("live-view-photo-opened:" + Uri.encode(photoId));
                teardownTrack();
                // While this is set, setupTrack returns without a track until onClosePhoto clears
                // it.
                openPhoto = photoId;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPhotoOpened(photoId);
                    }
                });
            }
        }

        @Override
        public void onClosePhoto() {
            synchronized (LiveViewHelper.this) {
                Log.d(tag, "GarnoLixLiveViewHandler.onClosePhoto()");
                api.liveViewSendState("live-view-photo-closed");

                final Handler handler = new Handler(context.getMainLooper());

                // This must be cleared before setupTrack, or setupTrack would return without
                // creating a track.
                openPhoto = null;
                setupTrack();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPhotoClosed();
                    }
                });
            }
        }
    };

    private Room.Listener roomListener = new Room.Listener() {
        @Override
        public void onConnected(Room incomingRoom) {
            synchronized (LiveViewHelper.this) {
                Log.i(tag, "LiveViewHelper.mRoomListener.onConnected() " + incomingRoom.getName());
                roomConnecting = false;

                final Handler handler = new Handler(context.getMainLooper());

                // Now that the room has a local participant, setupTrack publishes the rebuilt
                // track. A paused app waits for onResume instead.
                if (!paused) {
                    setupTrack();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRoomConnected();
                    }
                });
            }
        }

        @Override
        public void onReconnecting(Room room, TwilioException e) {
            Log.i(tag, "LiveViewHelper.mRoomListener.onReconnecting() " + room.getName() + " " + e.getExplanation());
        }

        @Override
        public void onReconnected(Room room) {
            Log.i(tag, "LiveViewHelper.mRoomListener.onReconnected() " + room.getName());
        }

        @Override
        public void onConnectFailure(Room room, TwilioException e) {
            Log.i(tag, "LiveViewHelper.mRoomListener.onConnectFailure() " + room.getName() + " " + e.getExplanation());
        }

        @Override
        public void onDisconnected(Room incomingRoom, TwilioException twilioException) {
            String message;
            if (twilioException == null) {
                message = "LiveViewHelper.mRoomListener.onDisconnected() " + incomingRoom.getName();
            } else {
                message = "LiveViewHelper.mRoomListener.onDisconnected() " + incomingRoom.getName() + " " + twilioException.getExplanation();
            }

            Log.i(tag, message);
            // Any room disconnect, with or without an error, also disconnects the API live-view
            // client.
            api.disconnectLiveViewClient();
        }

        @Override
        public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
            Log.i(tag, "LiveViewHelper.mRoomListener.onParticipantConnected() " + room.getName() + " " + remoteParticipant.getIdentity());
        }

        @Override
        public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
            Log.i(tag, "LiveViewHelper.mRoomListener.onParticipantDisconnected() " + room.getName() + remoteParticipant.getIdentity());
        }

        @Override
        public void onRecordingStarted(Room room) {
            Log.i(tag, "LiveViewHelper.mRoomListener.onRecordingStarted() " + room.getName());
        }

        @Override
        public void onRecordingStopped(Room room) {
            Log.i(tag, "LiveViewHelper.mRoomListener.onRecordingStopped() " + room.getName());
        }
    };
}
