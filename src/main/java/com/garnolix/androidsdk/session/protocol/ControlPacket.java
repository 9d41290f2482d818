package com.garnolix.androidsdk.session.protocol;

import com.garnolix.androidsdk.helpers.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays proxied socket commands: connect (1), data (2) and close (3). Each command is keyed by a
 * 16-byte socket id.
 */
public class ControlPacket extends Packet {
    private final PacketSender sender;
    private ControlListener listener;

    public ControlPacket(PacketSender sender) {
        this.sender = sender;
    }

    // Layout: 4-byte command, 16-byte socket id, then the data
    private void sendPacket(UUID socketId, int command, byte[] data) {
        // Absolute puts leave the position at 0, and array() returns the whole backing array.
        ByteBuffer bb = ByteBuffer.allocate(4 + 16 + data.length);
        bb.putInt(0, command);
        bb.putLong(4, socketId.getMostSignificantBits());
        bb.putLong(12, socketId.getLeastSignificantBits());
        int idx = 0;
        for (byte aData : data) {
            bb.put(4 + 16 + idx, aData);
            idx += 1;
        }
        sender.send(this, bb.array());
    }

    @Override
    public int getType() {
        // Must match the type 3 branch in SessionManager.onMessage.
        return 3;
    }

    public void sendClose(UUID socketId) {
        sendPacket(socketId, 3, new byte[]{});
    }

    public void handle(byte[] payload) {
        // Payloads shorter than the 20-byte header are logged and dropped.
        if (payload == null || payload.length < 4 + 16) {
            Logger.error("GarnoLix:Proxy", "Malformed control packet");
            return;
        }
        int command = ByteBuffer.wrap(payload).getInt(0);
        byte[] socketIdBytes = new byte[16];
        System.arraycopy(payload, 4, socketIdBytes, 0, 16);
        ByteBuffer bb = ByteBuffer.wrap(socketIdBytes);
        UUID socketId = new UUID(bb.getLong(), bb.getLong());

        // args is empty when nothing follows the header.
        byte[] args = new byte[payload.length - 16 - 4];
        System.arraycopy(payload, 4 + 16, args, 0, args.length);

        switch (command) {
            case 1: // connect
                try {
                    // Connect args are UTF-8 JSON with ip, port and an optional isTLS flag that
                    // defaults to false. If ip or port is missing, the JSONException is caught and
                    // the command is dropped.
                    JSONObject connectArgs = new JSONObject(new String(args, "utf8"));
                    if (listener != null) {
                        listener.onConnect(socketId, connectArgs.getString("ip"), connectArgs.getInt("port"), connectArgs.optBoolean("isTLS", false));
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2: // data
                if (listener != null) {
                    listener.onData(socketId, args);
                }
                break;
            case 3: // close
                if (listener != null) {
                    listener.onClose(socketId);
                }
                break;
            default:
                Logger.error("GarnoLix:Proxy", "Unknown command: " + command);
        }
    }

    public void sendData(UUID socketId, byte[] data) {
        sendPacket(socketId, 2, data);
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public interface ControlListener {
        void onConnect(UUID socketId, String ip, int port, boolean secure);

        void onData(UUID socketId, byte[] data);

        void onClose(UUID socketId);
    }
}
