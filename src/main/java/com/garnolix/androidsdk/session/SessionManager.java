package com.garnolix.androidsdk.session;

import android.content.Context;

import com.garnolix.androidsdk.client.ServerInfo;
import com.garnolix.androidsdk.helpers.ConnectionInfo;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.androidsdk.session.protocol.ControlPacket;
import com.garnolix.androidsdk.session.protocol.Packet;
import com.garnolix.androidsdk.session.protocol.RpcPacket;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Owns at most one SocketConnection at a time and routes its type 2 messages to rpc and its type 3
 * messages to control.
 */
public class SessionManager implements SocketConnection.ConnectionListener, Packet.PacketSender {
    public final RpcPacket rpc;
    public final ControlPacket control;
    private final UUID sessionId;
    private final Context context;
    private final byte[] sessionIdBytes;

    private SocketConnection connection;

    private Set<DisconnectListener> listeners = new HashSet<>();

    @Override
    public void send(Packet packet, byte[] payload) {
        // Packets sent while no connection is running are dropped without notice.
        if (connection == null || !connection.isRunning()) {
            return;
        }
        // Channel 1 carries session traffic; the packet type selects the handler on the other side
        connection.send(1, packet.getType(), payload);
    }

    @Override
    public void onClosed(SocketConnection connection) {
        // Callbacks from a replaced connection are ignored, so only the current one can notify
        // listeners.
        if (connection != this.connection) return;
        Logger.error("GarnoLix:Session", "onClosed");
        // Iterates over a copy, so a listener can add listeners during notification without a
        // ConcurrentModificationException.
        for (DisconnectListener listener : new HashSet<>(listeners)) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onMessage(SocketConnection connection, SocketMessage message) {
        if (connection != this.connection) return;
        switch (message.type) {
            case 2:
                rpc.handle(message.payload);
                break;
            case 3:
                control.handle(message.payload);
                break;
        }
    }

    public void addListener(DisconnectListener listener) {
        listeners.add(listener);
    }

    public interface DisconnectListener {
        void onDisconnected();
    }

    public SessionManager(UUID sessionId, Context context) {
        this.sessionId = sessionId;
        this.context = context;
        // Produces 16 bytes with the most significant half first, because ByteBuffer is big-endian
        // by default.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(sessionId.getMostSignificantBits());
        bb.putLong(sessionId.getLeastSignificantBits());
        sessionIdBytes = bb.array();
        this.rpc = new RpcPacket(this);
        this.control = new ControlPacket(this);
    }

    public void connect(ServerInfo server) {
        // Only a running connection blocks this call; a stopped or failed one is replaced.
        if (connection != null && connection.isRunning()) {
            CrashlyticsLog.log("Socket connection already open");
            throw new RuntimeException("Socket connection already open");
        }

        connection = new SocketConnection(server, this, context);
        CrashlyticsLog.log("socket server open: " + server);
        connection.start();
        // Announce the session id as the first message
        connection.send(1, 1, sessionIdBytes);


    }

    public void close() {
        ConnectionInfo info = ConnectionInfo.get(context);
        if (connection != null && connection.isRunning()) {
            CrashlyticsLog.log("Close socket. ip address: " + info.ipAddress);
            connection.stop();
            // stop() sets closed first, so the reader's closeSocket will not notify listeners;
            // this call notifies them instead.
            onClosed(connection);
        }
    }

    public int getBytesReceived() {
        // -1 means no connection has been created yet.
        return connection != null ? connection.getBytesReceived() : -1;
    }

    public int getBytesSent() {
        return connection != null ? connection.getBytesSent() : -1;
    }
}
