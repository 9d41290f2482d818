// Stand-in (loopback) for the backend's realtime socket server that /server-list names.
package com.garnolix.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the backend's realtime socket server (named by GET /server-list), on loopback over
 * plain TCP. It speaks the frames of session/SocketConnection (int channel, int type, int length,
 * payload; type 1 = the client's 16-byte id, 2 = RPC JSON array, 3 = control packet) and the RPC
 * and control packets of session/protocol. It greets with "connection-success", answers "init" and
 * the RealtimeClient requests (identify, TCP/UDP port tests, UDP session test), the live-view room
 * token, pings the clients that want it, asks a ProxyClient to test the configured endpoints,
 * relays tunnels through the phone (openTunnel), and sends any RPC on demand (sendRpc, command,
 * startConsole). RPC names other than the wire basics come from the settings file.
 */
public class RealtimeStandIn {
    private final JSONObject settings;
    private final ServerSocket serverSocket;
    private final DatagramSocket sessionTestSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "realtime-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realtime-stand-in-timer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean running = true;

    /**
     * @param settings the "realtime" object of the settings file
     */
    public RealtimeStandIn(int port, JSONObject settings) throws IOException {
        this.settings = settings != null ? settings : new JSONObject();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        serverSocket = new ServerSocket(port, 50, loopback);
        sessionTestSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        threads.execute(this::acceptLoop);
        threads.execute(() -> udpEchoLoop(sessionTestSocket, false));
        long pingInterval = this.settings.optLong("pingIntervalMillis", 10000);
        timers.scheduleAtFixedRate(this::pingClients, pingInterval, pingInterval, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The UDP port answered for "get-udp-host-and-port-for-session-test". */
    public int getSessionTestPort() {
        return sessionTestSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        sessionTestSocket.close();
        for (Session session : sessions) session.close();
        timers.shutdownNow();
        threads.shutdownNow();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Session session = new Session(socket);
                sessions.add(session);
                threads.execute(session::readLoop);
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void pingClients() {
        JSONArray types = settings.optJSONArray("pingClientTypes");
        if (types == null) return;
        for (Session session : sessions) {
            for (int i = 0; i < types.length(); i++) {
                if (session.isOpen() && types.optString(i).equals(session.getClientType())) {
                    session.sendEvent("ping");
                }
            }
        }
    }

    // ---- readback ----

    /** Every session that has connected, in order (closed ones included). */
    public List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    /** The newest open session whose init named this client type ("RealtimeClient", ...), or null. */
    public Session getSession(String clientType) {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session session = sessions.get(i);
            if (session.isOpen() && clientType.equals(session.getClientType())) return session;
        }
        return null;
    }

    public Session awaitSession(String clientType, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            while (true) {
                Session session = getSession(clientType);
                if (session != null) return session;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                wait(left);
            }
        }
    }

    /** The RPC arrays named name received from sessions of clientType (any type when null). */
    public List<JSONArray> getReceived(String clientType, String name) {
        List<JSONArray> result = new ArrayList<>();
        for (Session session : sessions) {
            if (clientType == null || clientType.equals(session.getClientType())) {
                result.addAll(session.getReceived(name));
            }
        }
        return result;
    }

    public JSONArray awaitReceived(String clientType, String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            while (true) {
                List<JSONArray> received = getReceived(clientType, name);
                if (!received.isEmpty()) return received.get(received.size() - 1);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                wait(left);
            }
        }
    }

    private synchronized void changed() {
        notifyAll();
    }

    // ---- commands ----

    /** The client type that remote-control commands go to (settings "remoteControlClientType"). */
    public String getRemoteControlClientType() {
        return settings.optString("remoteControlClientType", "RemoteControlClient");
    }

    /**
     * Sends the event [name, args...] to every open remote-control session; an alias from the
     * settings' "remoteCommands" is turned into its RPC name. Returns the number of sessions reached.
     */
    public int sendRpc(String name, Object... args) {
        return sendRpcTo(getRemoteControlClientType(), name, args);
    }

    public int sendRpcTo(String clientType, String name, Object... args) {
        String rpcName = rpcName(name);
        int count = 0;
        for (Session session : sessions) {
            if (session.isOpen() && clientType.equals(session.getClientType())) {
                session.sendEvent(rpcName, args);
                count++;
            }
        }
        return count;
    }

    /** Sends the request [name, args..., "cb:::id"] to the newest remote-control session. */
    public CompletableFuture<JSONArray> requestRpc(String name, Object... args) {
        Session session = getSession(getRemoteControlClientType());
        if (session == null) {
            CompletableFuture<JSONArray> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IOException("no " + getRemoteControlClientType() + " connected"));
            return failed;
        }
        return session.request(rpcName(name), args);
    }

    String rpcName(String name) {
        JSONObject aliases = settings.optJSONObject("remoteCommands");
        return aliases != null && aliases.has(name) ? aliases.optString(name) : name;
    }

    /**
     * One control line: [@ClientType] [?]name [json values separated by commas]. A leading "?"
     * sends a request and waits for the reply. Examples: open-url "http://127.0.0.1:8080/x",
     * onSharePointer 0.5, 0.25, @LiveViewClient live-view-close-photo, ?is-app-locked
     */
    public String command(String line) {
        line = line.trim();
        if (line.isEmpty()) return "";
        String clientType = getRemoteControlClientType();
        if (line.startsWith("@")) {
            int space = line.indexOf(' ');
            if (space < 0) return "missing command after " + line;
            clientType = line.substring(1, space);
            line = line.substring(space + 1).trim();
        }
        boolean request = line.startsWith("?");
        if (request) line = line.substring(1);
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        Object[] args;
        try {
            JSONArray array = new JSONArray("[" + (space < 0 ? "" : line.substring(space + 1)) + "]");
            args = new Object[array.length()];
            for (int i = 0; i < args.length; i++) args[i] = array.isNull(i) ? JSONObject.NULL : array.get(i);
        } catch (JSONException e) {
            return "bad arguments: " + e.getMessage();
        }
        if (request) {
            Session session = getSession(clientType);
            if (session == null) return "no " + clientType + " connected";
            try {
                return "reply " + session.request(rpcName(name), args).get(
                        settings.optLong("requestTimeoutMillis", 10000), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                return "no reply: " + e;
            }
        }
        int count = sendRpcTo(clientType, name, args);
        return "sent " + rpcName(name) + " to " + count + " " + clientType + " session(s)";
    }

    /** Reads control lines (see command) from the stream on a daemon thread, answering on System.out. */
    public void startConsole(InputStream input) {
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("[realtime] " + command(line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "realtime-stand-in-console");
        console.setDaemon(true);
        console.start();
    }

    // ---- proxy tunnels ----

    /**
     * Listens on a loopback port; each connection to it is tunnelled through the newest ProxyClient
     * session to ip:port as the phone sees it (control packets connect/data/close). Returns the
     * listening port.
     */
    public int openTunnel(String ip, int port, boolean tls) throws IOException {
        ServerSocket listener = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        threads.execute(() -> {
            while (running) {
                try {
                    Socket agent = listener.accept();
                    Session session = getSession(settings.optString("proxyClientType", "ProxyClient"));
                    if (session == null) {
                        agent.close();
                        continue;
                    }
                    session.tunnel(agent, ip, port, tls);
                } catch (IOException e) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    // ---- port tests ----

    private boolean openTcpTestPort(int port) {
        ServerSocket listener;
        try {
            listener = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            listener.setSoTimeout((int) settings.optLong("portTestListenMillis", 30000));
        } catch (IOException e) {
            return false;
        }
        threads.execute(() -> {
            try (ServerSocket l = listener; Socket socket = l.accept()) {
                socket.setSoTimeout(10000);
                byte[] buffer = new byte[4096];
                int n = socket.getInputStream().read(buffer);
                if (n > 0) {
                    JSONObject frame = new JSONObject(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    JSONObject reply = new JSONObject();
                    reply.put("success", frame.optBoolean("success"));
                    reply.put("uuid", frame.optString("uuid"));
                    socket.getOutputStream().write(reply.toString().getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                }
            } catch (IOException | JSONException e) {
                // timed out or the client went away
            }
        });
        return true;
    }

    private boolean openUdpTestPort(int port) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            socket.setSoTimeout((int) settings.optLong("portTestListenMillis", 30000));
        } catch (IOException e) {
            return false;
        }
        threads.execute(() -> udpEchoLoop(socket, true));
        return true;
    }

    /** Answers {"success","uuid"} to each datagram, after its "delay" seconds when it has one. */
    private void udpEchoLoop(DatagramSocket socket, boolean once) {
        byte[] buffer = new byte[2048];
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JSONObject frame;
                try {
                    frame = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    continue;
                }
                SocketAddress sender = packet.getSocketAddress();
                JSONObject reply = new JSONObject();
                reply.put("success", frame.optBoolean("success"));
                reply.put("uuid", frame.optString("uuid"));
                byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
                Runnable answer = () -> {
                    try {
                        socket.send(new DatagramPacket(bytes, bytes.length, sender));
                    } catch (IOException ignored) {
                    }
                };
                long delay = frame.optLong("delay", 0);
                if (delay > 0) timers.schedule(answer, delay, TimeUnit.SECONDS);
                else answer.run();
                if (once) {
                    timers.schedule(socket::close, delay + 1, TimeUnit.SECONDS);
                    return;
                }
            }
        } catch (IOException | JSONException e) {
            // closed or timed out
        }
    }

    // ---- one client connection ----

    public class Session {
        private final Socket socket;
        private final DataOutputStream out;
        private volatile UUID clientId;
        private volatile JSONObject properties;
        private volatile boolean open = true;
        private final List<JSONArray> received = new CopyOnWriteArrayList<>();
        private final Map<String, CompletableFuture<JSONArray>> pending = new ConcurrentHashMap<>();
        private final Map<UUID, Socket> tunnels = new ConcurrentHashMap<>();
        private volatile String roomToken;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public UUID getClientId() {
            return clientId;
        }

        /** The "init" properties (apiKey, client, appId, ...), or null before init. */
        public JSONObject getProperties() {
            return properties;
        }

        public String getClientType() {
            return properties != null ? properties.optString("client", null) : null;
        }

        public boolean isOpen() {
            return open;
        }

        /** Every RPC array this client sent, in order. */
        public List<JSONArray> getReceived() {
            return new ArrayList<>(received);
        }

        public List<JSONArray> getReceived(String name) {
            List<JSONArray> result = new ArrayList<>();
            for (JSONArray rpc : received) {
                if (name == null || name.equals(rpc.optString(0))) result.add(rpc);
            }
            return result;
        }

        /** The live-view room token sent to this client, or null. */
        public String getRoomToken() {
            return roomToken;
        }

        public void close() {
            open = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            for (Socket tunnel : tunnels.values()) {
                try {
                    tunnel.close();
                } catch (IOException ignored) {
                }
            }
            changed();
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (open) {
                    int channel = in.readInt();
                    int type = in.readInt();
                    int length = in.readInt();
                    if (length < 0) throw new IOException("bad frame length " + length);
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    onFrame(channel, type, payload);
                }
            } catch (IOException e) {
                // the client closed the session
            } finally {
                close();
            }
        }

        private void onFrame(int channel, int type, byte[] payload) throws IOException {
            switch (type) {
                case 1:
                    ByteBuffer bb = ByteBuffer.wrap(payload);
                    clientId = new UUID(bb.getLong(), bb.getLong());
                    sendEvent("connection-success");
                    break;
                case 2:
                    try {
                        onRpc(new JSONArray(new String(payload, StandardCharsets.UTF_8)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    onControl(payload);
                    break;
                default:
                    break;
            }
        }

        private void onRpc(JSONArray rpc) throws JSONException {
            received.add(rpc);
            String name = rpc.getString(0);
            if (name.startsWith("cb:::")) {
                CompletableFuture<JSONArray> future = pending.remove(name.substring(5));
                if (future != null) {
                    JSONArray results = new JSONArray();
                    for (int i = 1; i < rpc.length(); i++) results.put(rpc.isNull(i) ? JSONObject.NULL : rpc.get(i));
                    future.complete(results);
                }
                changed();
                return;
            }
            String last = rpc.length() > 1 ? rpc.optString(rpc.length() - 1, "") : "";
            boolean isRequest = last.startsWith("cb:::");
            JSONArray args = new JSONArray();
            for (int i = 1; i < rpc.length() - (isRequest ? 1 : 0); i++) args.put(rpc.isNull(i) ? JSONObject.NULL : rpc.get(i));
            if (isRequest) {
                answer(last, name, args);
            } else {
                onEvent(name, args);
            }
            changed();
        }

        private void answer(String callbackId, String name, JSONArray args) throws JSONException {
            switch (name) {
                case "init":
                    properties = args.optJSONObject(0) != null ? args.getJSONObject(0) : new JSONObject();
                    sendEvent(callbackId, true);
                    onInit();
                    break;
                case "identify": {
                    JSONObject target = args.optJSONObject(1);
                    boolean reachable = target != null && reachable(target.optString("ip"), target.optInt("port"));
                    sendEvent(callbackId, reachable);
                    break;
                }
                case "open-tcp-port-for-test": {
                    int port = args.getInt(0);
                    if (openTcpTestPort(port)) sendEvent(callbackId, JSONObject.NULL, externalHost());
                    else sendEvent(callbackId, "cannot listen on TCP port " + port);
                    break;
                }
                case "open-udp-port-for-test": {
                    int port = args.getInt(0);
                    if (openUdpTestPort(port)) sendEvent(callbackId, JSONObject.NULL, externalHost());
                    else sendEvent(callbackId, "cannot listen on UDP port " + port);
                    break;
                }
                case "get-udp-host-and-port-for-session-test":
                    sendEvent(callbackId, JSONObject.NULL, externalHost(), getSessionTestPort());
                    break;
                default:
                    sendEvent(callbackId, "unknown request: " + name);
                    break;
            }
        }

        private void onInit() {
            if (settings.optString("proxyClientType", "ProxyClient").equals(getClientType())) {
                JSONArray endpoints = settings.optJSONArray("proxyEndpoints");
                for (int i = 0; endpoints != null && i < endpoints.length(); i++) {
                    JSONObject endpoint = endpoints.optJSONObject(i);
                    sendEvent("test-endpoint", endpoint.optString("host"), endpoint.optInt("port"), endpoint.optBoolean("isSecure"));
                }
                if (settings.optBoolean("proxyTestDefaultGateway", false)) sendEvent("test-default-gateway");
            }
        }

        private void onEvent(String name, JSONArray args) {
            if (name.equals("live-view-initialize-room")) {
                roomToken = UUID.randomUUID().toString().replace("-", "");
                String roomId = "room-" + (clientId != null ? clientId : UUID.randomUUID());
                sendEvent("live-view-room-token", roomToken, roomId);
            }
        }

        private String externalHost() {
            return settings.optString("externalHost", "127.0.0.1");
        }

        private boolean reachable(String ip, int port) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(ip, port), (int) settings.optLong("identifyTimeoutMillis", 2000));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Sends the event [name, args...]. */
        public void sendEvent(String name, Object... args) {
            JSONArray rpc = new JSONArray();
            rpc.put(name);
            for (Object arg : args) rpc.put(arg == null ? JSONObject.NULL : arg);
            sendFrame(2, rpc.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Sends [name, args..., "cb:::id"]; the future gets the reply's values. */
        public CompletableFuture<JSONArray> request(String name, Object... args) {
            String id = UUID.randomUUID().toString();
            CompletableFuture<JSONArray> future = new CompletableFuture<>();
            pending.put(id, future);
            JSONArray rpc = new JSONArray();
            rpc.put(name);
            for (Object arg : args) rpc.put(arg == null ? JSONObject.NULL : arg);
            rpc.put("cb:::" + id);
            sendFrame(2, rpc.toString().getBytes(StandardCharsets.UTF_8));
            return future;
        }

        void sendFrame(int type, byte[] payload) {
            synchronized (out) {
                try {
                    out.writeInt(1);
                    out.writeInt(type);
                    out.writeInt(payload.length);
                    out.write(payload);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        /** Control packet: int command, 16-byte socket id, data. */
        void sendControl(int command, UUID socketId, byte[] data) {
            ByteBuffer bb = ByteBuffer.allocate(4 + 16 + data.length);
            bb.putInt(command);
            bb.putLong(socketId.getMostSignificantBits());
            bb.putLong(socketId.getLeastSignificantBits());
            bb.put(data);
            sendFrame(3, bb.array());
        }

        private void onControl(byte[] payload) {
            if (payload.length < 20) return;
            ByteBuffer bb = ByteBuffer.wrap(payload);
            int command = bb.getInt();
            UUID socketId = new UUID(bb.getLong(), bb.getLong());
            Socket agent = tunnels.get(socketId);
            if (agent == null) return;
            try {
                if (command == 2) {
                    OutputStream agentOut = agent.getOutputStream();
                    agentOut.write(payload, 20, payload.length - 20);
                    agentOut.flush();
                } else if (command == 3) {
                    tunnels.remove(socketId);
                    agent.close();
                }
            } catch (IOException e) {
                tunnels.remove(socketId);
                sendControl(3, socketId, new byte[0]);
            }
        }

        void tunnel(Socket agent, String ip, int port, boolean tls) {
            UUID socketId = UUID.randomUUID();
            tunnels.put(socketId, agent);
            try {
                JSONObject target = new JSONObject();
                target.put("ip", ip);
                target.put("port", port);
                target.put("isTLS", tls);
                sendControl(1, socketId, target.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            threads.execute(() -> {
                byte[] buffer = new byte[16384];
                try {
                    InputStream agentIn = agent.getInputStream();
                    int n;
                    while ((n = agentIn.read(buffer)) > 0) {
                        byte[] data = new byte[n];
                        System.arraycopy(buffer, 0, data, 0, n);
                        sendControl(2, socketId, data);
                    }
                } catch (IOException e) {
                    // agent side closed
                }
                if (tunnels.remove(socketId) != null) sendControl(3, socketId, new byte[0]);
                try {
                    agent.close();
                } catch (IOException ignored) {
                }
            });
        }

        @Override
        public String toString() {
            return "Session{" + getClientType() + ", " + clientId + ", open=" + open + "}";
        }
    }
}
