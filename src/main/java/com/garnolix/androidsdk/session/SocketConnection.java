package com.garnolix.androidsdk.session;

import android.content.Context;

import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.client.ServerInfo;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.logging.CrashlyticsLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Framed socket over TCP or TLS. The reader thread opens the socket, starts the writer and reads
 * frames. The writer drains the outgoing queue.
 */
public class SocketConnection {
    public final ServerInfo endpoint;
    public final ConnectionListener listener;
    private Socket socket;
    private Queue<SocketMessage> outgoing = new LinkedList<>();
    private boolean running;
    private AtomicInteger bytesSent;
    private AtomicInteger bytesReceived;
    private boolean closed;

    private Context context;

    public SocketConnection(ServerInfo endpoint, ConnectionListener listener, Context context) {
        this.endpoint = endpoint;
        this.listener = listener;
        this.bytesSent = new AtomicInteger();
        this.bytesReceived = new AtomicInteger();
        this.context = context;
    }

    private SafeThread reader = new SafeThread() {
        @Override
        public void run() {
            try {
                if (endpoint.isSecure) {
                    CrashlyticsLog.log("Attempting to create secure socket ");
                    SocketFactory factory = SSLSocketFactory.getDefault();
                    socket = factory.createSocket(endpoint.hostname, endpoint.port);
                    // The server's certificate must name the hostname, or the session is refused.
                    SSLSession session = ((SSLSocket) socket).getSession();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(endpoint.hostname, session)) {
                        throw new SSLPeerUnverifiedException("Expected " + endpoint.hostname + ", found " + session.getPeerPrincipal());
                    }
                    CrashlyticsLog.log("Socket server created: " + socket);
                } else {
                    CrashlyticsLog.log("Attempting to create unsecure socket ");
                    // A plain socket prefers ip over hostname; a secure socket always uses
                    // hostname.
                    socket = new Socket(endpoint.ip != null ? endpoint.ip : endpoint.hostname, endpoint.port);
                    CrashlyticsLog.log("Socket server created: " + socket);
                }
                // running is set only after the socket exists, so the writer never starts without
                // one.
                running = true;
                writer.start();

                DataInputStream dis = new DataInputStream(
                        new BufferedInputStream(socket.getInputStream()));

                // Read framed messages while the connection is running
                while (running) {
                    // Frame: channel, type, payload length, payload
                    int channel = dis.readInt();
                    int type = dis.readInt();
                    int length = dis.readInt();
                    // A negative length is rejected before any buffer is allocated.
                    if (length < 0) {
                        throw new IOException("Invalid frame length: " + length);
                    }
                    byte[] data = readPayload(dis, length);
                    // The 12 covers the three int header fields; for example, a 100-byte payload
                    // counts as 112.
                    bytesReceived.addAndGet(data.length + 12);

                    SocketMessage message = new SocketMessage(channel, type, data);
                    listener.onMessage(SocketConnection.this, message);
                }


            } catch (EOFException e) {
                e.printStackTrace();
                CrashlyticsLog.log("EOFException while reading socket");
                CrashlyticsLog.logException(e);
                closeSocket(true);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                CrashlyticsLog.log("IOException while reading socket");
                CrashlyticsLog.logException(e);
                closeSocket(true);
                return;
            }
        }
    };

    private static byte[] readPayload(DataInputStream in, int length) throws IOException {
        // The buffer grows only as bytes actually arrive, so a large declared length is not
        // allocated up front. A length of 0 returns an empty array.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // If the stream ends before length bytes arrive, the EOFException is handled like a
            // disconnect.
            if (n < 0) throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void closeSocket(boolean notify) {
        Logger.error("GarnoLix:Sock", "close: " + notify);
        CrashlyticsLog.log("close socket server:" + endpoint);
        try {
            if (socket != null) {
                socket.close();
                CrashlyticsLog.logException(new Exception("SocketServerClose"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        running = false;
        // The listener is notified at most once, and never after stop().
        if (notify && !closed) {
            listener.onClosed(this);
        }
        // stop() marks the connection closed and wakes the writer, so it finishes too.
        stop();
    }

    public void stop() {
        closed = true;
        // A null entry tells the writer to close the socket and finish
        synchronized (outgoing) {
            // The null sentinel is queued behind pending messages, so those are written before the
            // socket closes.
            outgoing.add(null);
            outgoing.notify();
        }
    }

    public int getBytesReceived() {
        return bytesReceived.get();
    }

    public int getBytesSent() {
        return bytesSent.get();
    }

    private SafeThread writer = new SafeThread() {

        @Override
        public void run() {
            try {
                DataOutputStream dos = new DataOutputStream(
                        new BufferedOutputStream(socket.getOutputStream()));

                // Write queued messages while the connection is running
                while (running) {
                    // The lock is held while a frame is written, so enqueue blocks until the write
                    // finishes.
                    synchronized (outgoing) {
                        while (outgoing.isEmpty()) outgoing.wait();
                        SocketMessage message = outgoing.remove();
                        if (message == null) {
                            if (socket != null) socket.close();
                            return;
                        }
                        dos.writeInt(message.channel);
                        dos.writeInt(message.type);
                        dos.writeInt(message.payload.length);
                        dos.write(message.payload);
                        dos.flush();
                        // The same 12-byte header overhead is counted as on the read side.
                        bytesSent.addAndGet(message.payload.length + 12);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                CrashlyticsLog.log("InterruptedException while writing to socket");
                CrashlyticsLog.logException(e);
            } catch (IOException e) {
                e.printStackTrace();
                CrashlyticsLog.log("IOException while writing to socket");
                CrashlyticsLog.logException(e);
            }
        }
    };

    public boolean isRunning() {
        return running;
    }

    public void start() {
        CrashlyticsLog.log("socket server:" + endpoint);
        Logger.error("GarnoLix:Sock", "open", endpoint.toString());
        reader.start();
    }

    public void send(int channel, int type, byte[] payload) {
        enqueue(new SocketMessage(channel, type, payload));
    }

    /**
     * Messages enqueued before the writer starts stay queued, so the session id sent in connect
     * waits until the socket is open.
     */
    public void enqueue(SocketMessage message) {
        synchronized (outgoing) {
            outgoing.add(message);
            outgoing.notify();
        }
    }

    public interface ConnectionListener {
        void onClosed(SocketConnection conn);

        void onMessage(SocketConnection conn, SocketMessage message);
    }
}
