// Stand-in for com.twilio.video.LocalVideoTrack (Twilio Video; see Video.java). Creating a track
// starts its capturer and releasing it stops it; no frames are captured, so sinks get nothing.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack {
    private final CameraCapturer capturer;
    private boolean enabled;

    private LocalVideoTrack(CameraCapturer capturer, boolean enabled) {
        this.capturer = capturer;
        this.enabled = enabled;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer, VideoFormat videoFormat) {
        LocalVideoTrack track = new LocalVideoTrack(capturer, enabled);
        capturer.startCapture();
        return track;
    }

    /** Frames would go to the sink; none are captured here. */
    public void addSink(VideoView videoView) {
    }

    public synchronized void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public void release() {
        capturer.stopCapture();
    }
}
