package com.garnolix.androidsdk.helpers;

import com.garnolix.androidsdk.SafeThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON datagram with a random uuid and an optional delay, and passes only if one reply
 * echoes success and the same uuid.
 */
public class UdpHandshaker {
    private final String host;
    private final int port;
    private final int delay;
    private final Queue<ByteBuffer> outgoing = new LinkedList<>();
    private DatagramSocket socket;
    private String uuid;
    private InetAddress address;
    private boolean running = false;
    private boolean finished = false;
    private final UdpResultListener listener;

    public UdpHandshaker(String host, int port, int delay, UdpResultListener listener) {
        super();
        this.host = host;
        this.port = port;
        this.delay = delay;
        uuid = UUID.randomUUID().toString();
        running = true;
        this.listener = listener;
        receiver.start();
        try {
            JSONObject json = new JSONObject();
            if (delay > 0) {
                // delay is in seconds here, matching the (delay + 5) * 1000 ms timer below.
                json.put("delay", delay);
            }
            json.put("success", true);
            json.put("uuid", uuid);
            // Queued before the socket exists, and the sender starts only after the socket and
            // address are set.
            enqueue(json.toString().getBytes("UTF-8"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Fails the handshake if no result arrives within delay + 5 seconds, and closing the
        // socket unblocks receive.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                complete(false);
            }
        }, (delay + 5) * 1000);


    }

    /**
     * Synchronized so the timer, receiver and sender report only the first result.
     */
    private void complete(boolean result) {
        synchronized (this) {
            running = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            if (!finished) {
                finished = true;
                listener.onResult(result);
            }
        }
    }

    private final SafeThread receiver =
            new SafeThread() {
                @Override
                public void run() {
                    insecureRun();
                }

                public void insecureRun() {
                    try {
                        //open up a UDP socket to the server
                        socket = new DatagramSocket();
                        address = InetAddress.getByName(host);
                        sender.start();
                        // A 1500-byte buffer matches a typical Ethernet MTU, and only one datagram
                        // is read.
                        byte[] buffer = new byte[1500];
                        //receive the reply from the server
                        DatagramPacket recv = new DatagramPacket(buffer, buffer.length);
                        socket.receive(recv);
                        try {
                            // The whole buffer is decoded, including its trailing zero bytes, so
                            // correct parsing depends on the JSON parser stopping after the
                            // object.
                            JSONObject jsonResponse = new JSONObject(new String(recv.getData()));
                            if (jsonResponse.getBoolean("success") && jsonResponse.getString("uuid").equalsIgnoreCase(uuid)) {
                                complete(true);
                            } else {
                                complete(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete(false);
                        }

                    } catch (IOException e) {
                        complete(false);
                    }
                }
            };

    private SafeThread sender = new SafeThread() {
        public void run() {
            try {
                while (running) {
                    synchronized (outgoing) {
                        while (outgoing.isEmpty()) {
                            outgoing.wait();
                        }
                        ByteBuffer byteBuffer = outgoing.remove();
                        // Sends each queued frame as one datagram to the resolved address.
                        DatagramPacket frameData = new DatagramPacket(byteBuffer.array(), byteBuffer.array().length, address, port);
                        socket.send(frameData);
                    }
                }
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            complete(false);

        }
    };

    public void enqueue(byte[] frame) {
        synchronized (outgoing) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(frame);
            outgoing.add(byteBuffer);
            //notify the sender thread
            outgoing.notify();
        }
    }

    public interface UdpResultListener {
        void onResult(boolean result);
    }
}
