// Stand-in for com.twilio.video.VideoDimensions (Twilio Video; see Video.java).
package com.twilio.video;

public class VideoDimensions {
    public static final VideoDimensions WVGA_VIDEO_DIMENSIONS = new VideoDimensions(800, 480);

    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
