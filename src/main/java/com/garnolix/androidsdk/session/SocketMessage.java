package com.garnolix.androidsdk.session;

/**
 * One frame on the session socket: channel, type and payload, each int written big-endian before
 * the payload bytes.
 */
public class SocketMessage {
    public final int channel;
    public final int type;
    public final byte[] payload;

    public SocketMessage(int channel, int type, byte[] payload) {
        this.channel = channel;
        this.type = type;
        this.payload = payload;
    }
}
