// Stand-in (loopback) for a LAN device that answers the SDK's UDP broadcast discovery (helpers/BroadcastDiscovery).
package com.garnolix.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * A device that answers a discovery message: each datagram holding the message gets the device's
 * reply sent back to its sender. It listens on an ephemeral port of 127.0.0.1, where the
 * "garnolix.server" setting points the broadcast address 255.255.255.255.
 */
public class BroadcastResponder {
    private final DatagramSocket socket;
    private final byte[] message;
    private final byte[] reply;

    public BroadcastResponder(byte[] message, byte[] reply) throws IOException {
        this.message = message;
        this.reply = reply;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread thread = new Thread(this::answerLoop, "broadcast-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void answerLoop() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (Arrays.equals(Arrays.copyOf(packet.getData(), packet.getLength()), message)) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }
}
