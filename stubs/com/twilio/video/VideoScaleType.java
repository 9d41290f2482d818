// Stand-in for com.twilio.video.VideoScaleType (Twilio Video; see Video.java).
package com.twilio.video;

public enum VideoScaleType {
    ASPECT_FIT,
    ASPECT_FILL
}
