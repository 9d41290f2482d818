// Stand-in for com.twilio.video.LocalParticipant (Twilio Video; see Video.java): keeps the tracks
// published in its room.
package com.twilio.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalParticipant {
    private final List<LocalVideoTrack> videoTracks = new ArrayList<>();

    LocalParticipant(List<LocalVideoTrack> videoTracks) {
        this.videoTracks.addAll(videoTracks);
    }

    public synchronized boolean publishTrack(LocalVideoTrack localVideoTrack) {
        if (videoTracks.contains(localVideoTrack)) {
            return false;
        }
        return videoTracks.add(localVideoTrack);
    }

    public synchronized boolean unpublishTrack(LocalVideoTrack localVideoTrack) {
        return videoTracks.remove(localVideoTrack);
    }

    public synchronized List<LocalVideoTrack> getLocalVideoTracks() {
        return Collections.unmodifiableList(new ArrayList<>(videoTracks));
    }
}
