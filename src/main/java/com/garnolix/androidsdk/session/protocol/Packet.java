package com.garnolix.androidsdk.session.protocol;

/**
 * A message kind whose getType value becomes the frame type on the wire.
 */
public abstract class Packet {
    public abstract int getType();

    public interface PacketSender {
        void send(Packet packet, byte[] bytes);
    }
}
