// Stand-in for com.twilio.video.VideoView (Twilio Video; see Video.java). A plain View that can be
// used in layouts and as a track's sink; no frames reach it, so it draws nothing.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View {
    private VideoScaleType videoScaleType = VideoScaleType.ASPECT_FIT;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }
}
