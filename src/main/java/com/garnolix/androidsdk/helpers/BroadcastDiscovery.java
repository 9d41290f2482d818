package com.garnolix.androidsdk.helpers;

import android.os.Handler;
import android.util.Base64;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.http.ServerSetting;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends one UDP message to the broadcast address at a fixed interval until the timeout and
 * collects the devices whose replies contain the expected bytes.
 */
public class BroadcastDiscovery {
    private final int sourcePort;
    private final boolean reusePort;
    private final int destinationPort;
    private final byte[] message;
    private final byte[] match;
    private final int sendIntervalMillis;
    private final int timeoutMillis;
    private final GarnoLixCallback<Collection<DiscoveredDevice>> callback;
    private final Handler handler;
    private final Map<String, DiscoveredDevice> devices = new LinkedHashMap<>();

    public BroadcastDiscovery(int sourcePort, boolean reusePort, int destinationPort, String messageBase64, String matchBase64, int sendIntervalMillis, int timeoutMillis, GarnoLixCallback<Collection<DiscoveredDevice>> callback) {
        this.sourcePort = sourcePort;
        this.reusePort = reusePort;
        this.destinationPort = destinationPort;
        this.message = Base64.decode(messageBase64, Base64.DEFAULT);
        // An empty match accepts every reply.
        this.match = Base64.decode(matchBase64, Base64.DEFAULT);
        this.sendIntervalMillis = sendIntervalMillis;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
        this.handler = GarnoLixCallback.getHandler();
    }

    private static boolean contains(byte[] data, int length, byte[] part) {
        for (int i = 0; i + part.length <= length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }

    private void discover() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(reusePort);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(sourcePort));
            InetAddress destination = InetAddress.getByName(ServerSetting.host("255.255.255.255"));
            byte[] buffer = new byte[65535];
            long end = System.currentTimeMillis() + timeoutMillis;
            long nextSend = 0;
            long now;
            while ((now = System.currentTimeMillis()) < end) {
                if (now >= nextSend) {
                    socket.send(new DatagramPacket(message, message.length, destination, destinationPort));
                    nextSend = now + Math.max(sendIntervalMillis, 1);
                }
                // Waits for replies until the next send or the end, whichever comes first.
                socket.setSoTimeout((int) Math.max(1, Math.min(nextSend, end) - now));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (contains(reply.getData(), reply.getLength(), match)) {
                    String address = reply.getAddress().getHostAddress();
                    byte[] payload = Arrays.copyOf(reply.getData(), reply.getLength());
                    devices.put(address + ":" + reply.getPort(), new DiscoveredDevice(address, reply.getPort(), Base64.encodeToString(payload, Base64.NO_WRAP)));
                }
            }
        } catch (IOException e) {
            Logger.error("BroadcastDiscovery", e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        callback.postResponse(handler, devices.values());
    }

    public void start() {
        new SafeThread("BroadcastDiscovery") {
            @Override
            public void run() {
                discover();
            }
        }.start();
    }

    public static class DiscoveredDevice {
        public final String address;
        public final int port;
        /**
         * The reply's bytes, base64 encoded.
         */
        public final String payload;

        public DiscoveredDevice(String address, int port, String payload) {
            this.address = address;
            this.port = port;
            this.payload = payload;
        }
    }
}
