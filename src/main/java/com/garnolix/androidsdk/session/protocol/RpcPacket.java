package com.garnolix.androidsdk.session.protocol;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON-array RPC. A message is [name, args..., optional "cb:::id"], and a reply uses "cb:::id" as
 * its name. Handlers and callbacks are keyed by method name and id.
 */
public class RpcPacket extends Packet {
    private final PacketSender sender;
    private final Map<String, Set<RpcHandler>> handlers = new HashMap<>();
    private final Map<String, GarnoLixCallback<List<Object>>> callbacks = new HashMap<>();

    public RpcPacket(PacketSender sender) {
        this.sender = sender;
    }

    /**
     * If encoding fails, the message is dropped without notice.
     */
    private void sendArray(JSONArray arr) {
        byte[] bytes;
        try {
            bytes = arr.toString().getBytes("utf8");
            sender.send(this, bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getType() {
        return 2;
    }

    public void addHandler(String methodName, RpcHandler handler) {
        if (!handlers.containsKey(methodName)) {
            handlers.put(methodName, new HashSet<>());
        }
        handlers.get(methodName).add(handler);
    }

    public void handle(byte[] data) {
        try {
            JSONArray arr = new JSONArray(new String(data, "utf8"));
            String name = arr.getString(0);
            // For a one-element array, this reads the name itself.
            String callbackId = arr.optString(arr.length() - 1, null);
            // args still contains the trailing callback id here; the request branch removes it.
            List<Object> args = new ArrayList<>();
            for (int i = 1; i < arr.length(); i++) {
                if (arr.isNull(i)) {
                    args.add(null);
                } else {
                    args.add(arr.get(i));
                }
            }
            Logger.error("GarnoLix:RPC", "First arg: " + name);
            if (name.indexOf("cb:::") == 0) {
                // Response from sendRequest
                String cbId = name.substring(5);
                // A callback is removed after its first response, and replies with unknown ids are
                // ignored.
                if (callbacks.containsKey(cbId)) {
                    callbacks.get(cbId).onResponse(args);
                    callbacks.remove(cbId);
                }
            } else if (callbackId != null && callbackId.indexOf("cb:::") == 0) {
                // Handle a request sent with sendRequest
                args.remove(args.size() - 1);
                Set<RpcHandler> requestHandlers = handlers.get(name);
                if (requestHandlers != null) {
                    // Every handler gets a callback, and each response is sent as an event named
                    // by callbackId.
                    for (RpcHandler handler : requestHandlers) {
                        handler.handle(args, new GarnoLixCallback<List<Object>>() {
                            @Override
                            public void onResponse(List<Object> payload) {
                                sendEvent(callbackId, payload);
                            }
                        });
                    }
                }
            } else if (handlers.containsKey(name)) {
                // Handle event sent with sendEvent
                for (RpcHandler handler : handlers.get(name)) {
                    handler.handle(args, null);
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void sendSignal(String signal) {
        try {
            JSONArray arr = new JSONArray();
            arr.put(0, signal);
            sendArray(arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendEvent(String name, List<Object> args) {
        try {
            JSONArray arr = new JSONArray();
            int i = 0;
            arr.put(i, name);
            for (Object o : args) {
                i += 1;
                arr.put(i, o);
            }
            sendArray(arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendRequest(String name, List<Object> args, GarnoLixCallback<List<Object>> callback) {
        try {
            JSONArray arr = new JSONArray();
            int i = 0;
            arr.put(i, name);
            for (Object o : args) {
                i += 1;
                arr.put(i, o);
            }
            // A random UUID keeps ids unique among pending requests. The callback stays stored
            // until a reply arrives.
            String cbId = UUID.randomUUID().toString();
            // put(Object) appends after the last index, so the id is always the final element.
            arr.put("cb:::" + cbId);
            callbacks.put(cbId, callback);
            sendArray(arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface RpcHandler {
        void handle(List<Object> args, GarnoLixCallback<List<Object>> callback);
    }
}
