// Stand-in for com.twilio.video.Video (Twilio Video, a cloud video service; its SDK is native code
// that cannot load on this JVM). A plain stand-in with the members and signatures the live-view code
// calls: connect() joins no server and calls the listener back on the main looper with a connected
// room of the given name and token.
package com.twilio.video;

import android.content.Context;

public abstract class Video {
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        Room room = new Room(connectOptions.getRoomName(), connectOptions.getAccessToken(), roomListener);
        room.connect(connectOptions.getVideoTracks());
        return room;
    }
}
