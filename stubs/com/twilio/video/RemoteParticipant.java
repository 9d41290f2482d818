// Stand-in for com.twilio.video.RemoteParticipant (Twilio Video; see Video.java). With no server
// no remote participant ever joins a room of this stand-in.
package com.twilio.video;

public class RemoteParticipant {
    private final String identity;

    RemoteParticipant(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
