package com.garnolix.androidsdk.helpers;

import com.garnolix.androidsdk.SafeThread;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a TCP connection, sends a JSON frame holding a random uuid, and passes when the first
 * reply echoes success and the same uuid.
 */
public class TcpHandshaker {
    private Socket socket;
    private boolean running = false;
    private final String host;
    private final int port;
    private final Queue<ByteBuffer> outgoing = new LinkedList<>();
    private String uuid;
    private final TcpResultListener listener;
    private boolean finished = false;
    private int timeoutMs;
    private boolean sendOnly;

    public TcpHandshaker(String host, int port, int timeoutMs, boolean sendOnly, TcpResultListener listener) {
        super();
        this.timeoutMs = timeoutMs;
        this.sendOnly = sendOnly;
        this.host = host;
        this.port = port;
        uuid = UUID.randomUUID().toString();
        this.listener = listener;
        // running must be true before the reader starts, or its read loop would exit at once.
        running = true;
        reader.start();
        try {
            JSONObject json = new JSONObject();
            json.put("success", true);
            json.put("uuid", uuid);
            // The frame is queued before the socket exists, and the writer sends it once the
            // connection is up.
            enqueue(json.toString().getBytes("UTF-8"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public TcpHandshaker(String host, int port, TcpResultListener listener) {
        // Uses a 15 s connect timeout and a full handshake.
        this(host, port, 15000, false, listener);
    }

    /**
     * socket may still be null if the connect has not begun, which is why NullPointerException is
     * caught.
     */
    private void closeSocket() {
        running = false;
        try {
            socket.close();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every path closes the socket, but the listener hears only the first outcome.
     */
    private void complete(boolean connected, boolean handshakePass) {
        closeSocket();
        if (!finished) {
            finished = true;
            listener.onComplete(connected, handshakePass);
        }
    }

    private final SafeThread reader =
            new SafeThread() {
                @Override
                public void run() {
                    insecureRun();
                }

                public void insecureRun() {
                    try {
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(host, port), timeoutMs);
                        // In sendOnly mode, a successful connect alone counts as connected, and
                        // the handshake does not pass.
                        if (sendOnly) {
                            complete(true, false);
                            return;
                        }

                        // The writer starts only after connect, because it needs the socket's
                        // output stream.
                        writer.start();
                        InputStream in = socket.getInputStream();
                        DataInputStream dataInputStream = new DataInputStream(in);

                        //read in
                        int bufferSize = 1024 * 25;
                        while (running) {
                            byte[] buffer = new byte[bufferSize];
                            int len = dataInputStream.read(buffer);
                            // If the server closes the connection before replying, the result is
                            // connected without a handshake.
                            if (len < 0) {
                                complete(true, false);
                                return;
                            } else if (len < bufferSize) {
                                byte[] received = new byte[len];
                                System.arraycopy(buffer, 0, received, 0, len);
                                buffer = received;
                            }
                            if (buffer.length > 0) {
                                //handle data
                                try {
                                    // Each read is parsed as one whole JSON message, so a reply
                                    // split across reads fails to parse and counts as a failed
                                    // handshake.
                                    String message = new String(buffer);
                                    JSONObject jsonResponse = new JSONObject(message);
                                    if (jsonResponse.getBoolean("success") && jsonResponse.getString("uuid").equalsIgnoreCase(uuid)) {
                                        complete(true, true);
                                    } else {
                                        complete(true, false);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    complete(true, false);
                                } //end try

                            } //end if
                        } //end while
                    } catch (IOException e) {
                    }
                    // Reached after an IOException, and also after a completed handshake, where
                    // finished already blocks a second report.
                    complete(false, false);
                }
            };

    private SafeThread writer = new SafeThread() {
        public void run() {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        socket.getOutputStream()));
                while (running) {
                    synchronized (outgoing) {
                        while (outgoing.isEmpty()) {
                            // Waits while holding the queue lock, and the lock is released until
                            // enqueue calls notify.
                            outgoing.wait();
                        }
                        byte[] frame = outgoing.remove().array();
                        out.write(frame);
                        out.flush();
                    }
                }
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A write failure reports connected without a handshake, unless a result was already
            // delivered.
            TcpHandshaker.this.complete(true, false);
        }
    };

    /**
     * Thread-safe; it wakes the writer so the frame is sent in FIFO order.
     */
    public void enqueue(byte[] frame) {
        synchronized (outgoing) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(frame);
            outgoing.add(byteBuffer);
            //notify the writer thread
            outgoing.notify();
        }
    }

    public interface TcpResultListener {
        void onComplete(boolean connected, boolean handshakePass);
    }
}
