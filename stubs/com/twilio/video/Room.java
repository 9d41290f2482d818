// Stand-in for com.twilio.video.Room (Twilio Video 6.x API; see Video.java). A room of the name
// given to Video.connect; with no server, no remote participant joins it.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Room {
    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    private enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    private final String name;
    private final String accessToken;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.CONNECTING;
    private LocalParticipant localParticipant;

    Room(String name, String accessToken, Listener listener) {
        this.name = name;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    /** The access token the room was joined with. */
    public String getAccessToken() {
        return accessToken;
    }

    /** Null until the room has connected, and again after it has disconnected. */
    public synchronized LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public void disconnect() {
        synchronized (this) {
            if (state == State.DISCONNECTED) {
                return;
            }
            state = State.DISCONNECTED;
            localParticipant = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(Room.this, null);
            }
        });
    }

    void connect(final List<LocalVideoTrack> videoTracks) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Room.this) {
                    if (state != State.CONNECTING) {
                        return;
                    }
                    state = State.CONNECTED;
                    localParticipant = new LocalParticipant(videoTracks);
                }
                listener.onConnected(Room.this);
            }
        });
    }
}
