package com.garnolix.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.garnolix.androidsdk.client.LiveViewClient;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ServerInfo;
import com.garnolix.androidsdk.helpers.HttpProbe;
import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.http.ServerSetting;
import com.garnolix.androidsdk.session.SessionManager;
import com.garnolix.androidsdk.session.SocketConnection;
import com.garnolix.androidsdk.session.protocol.ControlPacket;
import com.garnolix.androidsdk.storage.ClientIdStore;
import com.garnolix.androidsdk.tasks2.UdpFloodTask;
import com.garnolix.networkanalyzer.AppDriver;
import com.garnolix.stubs.RealtimeStandIn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 12 and 14: the SDK's session with the backend (client, config, username, crash reports) and
 * its realtime clients (RealtimeClient, LiveViewClient, ProxyClient, RemoteControlClient) against
 * the stand-ins; then the socket framing, the RPC and control packets, and the reconnect rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String API_KEY = "loopback-key-1";
    private AppDriver app;
    private RealtimeStandIn realtime;
    private Context context;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        realtime = app.backend.getRealtime();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A handler that records each call as "name[args]" and answers false. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    private boolean called(String call) {
        return calls.stream().anyMatch(c -> c.startsWith(call));
    }

    private <T> T await(String what, AtomicReference<T> value) {
        app.runUntil(what, 10, () -> value.get() != null);
        return value.get();
    }

    @Test
    public void apiSessionReachesTheBackendAndEveryRealtimeClientExchangesItsRpcs() throws Exception {
        GarnoLixApi api = GarnoLixApi.getInstance(context, API_KEY);
        String clientId = api.getUserId();
        app.runUntil("client created", 10, () -> app.backend.getClients().contains(clientId));

        AtomicReference<JSONObject> config = new AtomicReference<>();
        api.getClientConfig(new GarnoLixCallback<JSONObject>() {
            @Override public void onResponse(JSONObject response) { config.set(response); }
        });
        assertEquals(45000, await("config", config).getInt("maxScanTimeMillis"));
        AtomicReference<String> username = new AtomicReference<>();
        api.generateUsername(new GarnoLixCallback<String>() {
            @Override public void onResponse(String response) { username.set(response); }
        });
        await("username", username);
        assertEquals(app.backend.getUsername(clientId), username.get());

        api.setLiveViewHandler(recorder(GarnoLixLiveViewHandler.class));
        api.setProxyClientHandler(recorder(GarnoLixProxyHandler.class));
        api.setRemoteControlHandler(recorder(GarnoLixRemoteControlHandler.class));
        api.connectLiveViewClient();
        api.connectProxyClient();
        api.connectRemoteControlClient();
        for (String type : new String[]{"LiveViewClient", "ProxyClient", "RemoteControlClient"}) {
            app.runUntil(type, 10, () -> realtime.getSession(type) != null);
            RealtimeStandIn.Session session = realtime.getSession(type);
            assertEquals(clientId, session.getClientId().toString());
            assertEquals(API_KEY, session.getProperties().getString("apiKey"));
        }
        app.runUntil("all connected", 10, () -> calls.stream().filter(c -> c.equals("onConnected")).count() == 3);

        // Live view: the room token and a ping.
        api.liveViewInitializeRoom();
        app.runUntil("room token", 10, () -> called("onTokenReceived"));
        RealtimeStandIn.Session liveView = realtime.getSession("LiveViewClient");
        assertTrue(called("onTokenReceived[" + liveView.getRoomToken() + ", room-" + clientId));
        liveView.sendEvent("ping");
        assertNotNull(realtime.awaitReceived("LiveViewClient", "pong", 5000));
        // Proxy: the endpoint the stand-in asked about is reachable.
        JSONArray endpoint = realtime.awaitReceived("ProxyClient", "endpoint-available", 10000);
        assertEquals(app.backend.getServer().getPort(), endpoint.getInt(2));
        // Remote control: a command, a request and the app's state.
        realtime.sendRpc("onOpenUrl", "http://127.0.0.1/x");
        app.runUntil("open url", 5, () -> called("onOpenUrl[http://127.0.0.1/x]"));
        assertEquals("[false]", realtime.requestRpc("isAppLocked").get(5, java.util.concurrent.TimeUnit.SECONDS).toString());
        api.sendUserStateData(new JSONObject().put("screen", "intercept"));
        assertEquals("intercept", realtime.awaitReceived(null, "remote-control-screen-opened", 5000).getJSONObject(1).getString("screen"));

        // RealtimeClient: the identify request is answered.
        RealtimeClient analysis = new RealtimeClient(context, new ClientIdStore(context),
                new HttpApi(context, ServerSetting.url("https://global.service.example/api"), API_KEY), API_KEY, UUID.fromString(clientId));
        AtomicReference<Boolean> identified = new AtomicReference<>();
        analysis.connect(new GarnoLixCallback<Boolean>() {
            @Override public void onResponse(Boolean connected) {
                if (connected) analysis.identifyDevice("127.0.0.1", app.backend.getServer().getPort(), new GarnoLixCallback<Boolean>() {
                    @Override public void onResponse(Boolean reachable) { identified.set(reachable); }
                });
            }
        });
        assertTrue(await("identify", identified));

        // A failure inside the API is reported to the backend.
        api.checkWiFiPasswordForSpecialCharacters(null);
        app.runUntil("crash report", 10, () -> !app.backend.getExceptions().isEmpty());
        assertEquals(clientId, app.backend.getExceptions().get(0).get("clientId"));
        assertTrue(app.backend.getExceptions().get(0).get("exceptionString").contains("NullPointerException"));
    }

    @Test
    public void anActivityThatAskedForTheApiIsFreedOnceDestroyed() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy().get();
        assertNotNull(GarnoLixApi.getInstance(screen, API_KEY));
        WeakReference<Activity> destroyed = new WeakReference<>(screen);
        screen = null;
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(destroyed.get());
    }

    @Test
    public void framesCarryTheClientIdRpcRequestsRepliesAndControlPackets() throws Exception {
        UUID clientId = UUID.randomUUID();
        SessionManager session = new SessionManager(clientId, context);
        session.rpc.addHandler("echo", (args, callback) -> callback.onResponse(Arrays.asList(args.get(0), "back")));
        session.rpc.addHandler("note", (args, callback) -> calls.add("note" + args));
        session.control.setListener(recorder(ControlPacket.ControlListener.class));
        session.addListener(() -> calls.add("closed"));
        List<Thread> earlier = socketThreads();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            session.connect(new ServerInfo("localhost", "127.0.0.1", server.getLocalPort(), false));
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                // First frame: channel 1, type 1, the 16-byte client id.
                assertEquals(1, in.readInt());
                assertEquals(1, in.readInt());
                ByteBuffer id = ByteBuffer.wrap(read(in, in.readInt()));
                assertEquals(clientId, new UUID(id.getLong(), id.getLong()));

                // A request is answered with its callback id; an event reaches its handler.
                frame(out, 2, "[\"echo\",7,\"cb:::42\"]".getBytes(StandardCharsets.UTF_8));
                assertEquals(1, in.readInt());
                assertEquals(2, in.readInt());
                assertEquals("[\"cb:::42\",7,\"back\"]", new String(read(in, in.readInt()), StandardCharsets.UTF_8));
                frame(out, 2, "[\"note\",null,\"x\"]".getBytes(StandardCharsets.UTF_8));

                // Control packets: connect, data and close for one socket id; the reply data is framed the same way.
                UUID socketId = new UUID(0x0102030405060708L, 0x090a0b0c0d0e0f10L);
                frame(out, 3, control(1, socketId, "{\"ip\":\"127.0.0.1\",\"port\":9,\"isTLS\":true}".getBytes(StandardCharsets.UTF_8)));
                frame(out, 3, control(2, socketId, new byte[]{1, 2, 3}));
                frame(out, 3, control(0x0102, socketId, new byte[0]));
                frame(out, 3, control(3, socketId, new byte[0]));
                session.control.sendData(socketId, new byte[]{4, 5});
                assertEquals(1, in.readInt());
                assertEquals(3, in.readInt());
                assertArrayEquals(control(2, socketId, new byte[]{4, 5}), read(in, in.readInt()));
                app.runUntil("control packets", 5, () -> called("onClose"));
                assertEquals(Arrays.asList("note[null, x]", "onConnect[" + socketId + ", 127.0.0.1, 9, true]", "onData", "onClose[" + socketId + "]"),
                        Arrays.asList(calls.get(0), calls.get(1), calls.get(2).substring(0, 6), calls.get(3)));
                assertEquals(4, calls.size());

                // A frame with a negative length ends the session.
                out.writeInt(1);
                out.writeInt(2);
                out.writeInt(-1);
                out.flush();
                app.runUntil("closed", 5, () -> called("closed"));
                // The writer ends with the reader.
                app.runUntil("socket threads ended", 5, () -> earlier.containsAll(socketThreads()));
            }
        }
    }

    /** The live reader and writer threads of session sockets. */
    private static List<Thread> socketThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == SocketConnection.class).collect(Collectors.toList());
    }

    @Test
    public void aClosedSessionConnectsAgain() throws Exception {
        SessionManager session = new SessionManager(UUID.randomUUID(), context);
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            ServerInfo info = new ServerInfo("localhost", "127.0.0.1", server.getLocalPort(), false);
            session.connect(info);
            try (Socket first = server.accept()) {
                first.setSoTimeout(5000);
                // The client id frame shows the connection is running.
                assertEquals(1, new DataInputStream(first.getInputStream()).readInt());
                session.close();
                app.runUntil("connected again", 5, () -> {
                    try {
                        session.connect(info);
                        return true;
                    } catch (RuntimeException alreadyOpen) {
                        return false;
                    }
                });
            }
            try (Socket second = server.accept()) {
                second.setSoTimeout(5000);
                assertEquals(1, new DataInputStream(second.getInputStream()).readInt());
            }
        }
        session.close();
    }

    @Test
    public void maskingGivesAnAddressThatStartsWithAnotherItsOwnFakeAddress() throws Exception {
        RealtimeClient client = new RealtimeClient(context, new ClientIdStore(context),
                new HttpApi(context, ServerSetting.url("https://global.service.example/api"), API_KEY), API_KEY, UUID.randomUUID());
        client.setMaskingEnabled(true);
        client.setSessionId("masked");
        client.reportHttpResult(new HttpProbe(context).new HttpResponse("10.0.0.1", 200, new HashMap<>(), "router 10.0.0.1 neighbour 10.0.0.12"));
        app.runUntil("http result", 10, () -> !app.backend.getCommands("masked").isEmpty());
        JSONObject result = app.backend.getCommands("masked").get(0).getJSONObject("body");
        String router = result.getString("http-result-ip");
        String[] words = result.getJSONObject("http-result").getString("bodyString").split(" ");
        assertEquals(router, words[1]);
        assertNotEquals(router + "2", words[3]);
        assertFalse(words[3], words[3].contains("10.0.0"));
    }

    private static void frame(DataOutputStream out, int type, byte[] payload) throws Exception {
        out.writeInt(1);
        out.writeInt(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    private static byte[] control(int command, UUID socketId, byte[] data) {
        return ByteBuffer.allocate(20 + data.length).putInt(command)
                .putLong(socketId.getMostSignificantBits()).putLong(socketId.getLeastSignificantBits()).put(data).array();
    }

    private static byte[] read(DataInputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    @Test
    public void clientsReconnectAfterACancelledAttemptAClosedSessionAndAnIdleCheck() throws Exception {
        LiveViewClient liveView = new LiveViewClient(context, new ClientIdStore(context),
                new HttpApi(context, ServerSetting.url("https://global.service.example/api"), API_KEY), API_KEY, UUID.randomUUID());
        liveView.setLiveViewHandler(recorder(GarnoLixLiveViewHandler.class));

        // Disconnect while the server list loads: the attempt fails at once and the next one connects.
        liveView.connect(null);
        liveView.disconnect();
        assertEquals(Arrays.asList("onConnectFailed"), calls);
        liveView.connect(null);
        app.runUntil("connected", 10, () -> called("onConnected"));

        // A ping, then the server closes the session: the client reports it and connects again.
        RealtimeStandIn.Session first = realtime.getSession("LiveViewClient");
        first.sendEvent("ping");
        assertNotNull(realtime.awaitReceived("LiveViewClient", "pong", 5000));
        first.close();
        app.runUntil("disconnected", 10, () -> called("onDisconnected"));
        assertFalse(liveView.isConnected());
        // Long after that ping, the new session must not count it as its own.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        calls.clear();
        liveView.connect(null);
        app.runUntil("connected again", 10, () -> called("onConnected"));
        app.run(java.time.Duration.ofMillis(500));
        assertTrue(liveView.isConnected());
        assertEquals(Arrays.asList("onConnected"), calls);
        liveView.disconnect();
    }

    @Test
    public void aBackendErrorGivesNoConfigNoUsernameAndNoSession() throws Exception {
        // The backend answers 404 for every path under this base.
        System.setProperty(ServerSetting.PROPERTY, app.backend.getBaseUrl() + "/gone");
        GarnoLixApi api = GarnoLixApi.getInstance(context, "loopback-key-2");
        System.setProperty(ServerSetting.PROPERTY, app.backend.getBaseUrl());
        AtomicReference<String> results = new AtomicReference<>("");
        api.getClientConfig(new GarnoLixCallback<JSONObject>() {
            @Override public void onResponse(JSONObject response) { results.set(results.get() + "config:" + response + " "); }
        });
        api.generateUsername(new GarnoLixCallback<String>() {
            @Override public void onResponse(String response) { results.set(results.get() + "username:" + response + " "); }
        });
        api.setRemoteControlHandler(recorder(GarnoLixRemoteControlHandler.class));
        api.connectRemoteControlClient();
        app.runUntil("all answered", 10, () -> results.get().split(" ").length == 2 && called("onConnectFailed"));
        assertTrue(results.get(), results.get().contains("config:null") && results.get().contains("username:null"));
        assertNull(realtime.getSession("RemoteControlClient"));
        assertTrue(app.backend.getClients().isEmpty());
    }

    @Test
    public void remoteControlFloodsTheGivenHostReportsItsRateAndListsItWhileItRuns() throws Exception {
        AppDriver.wifiOnLoopback();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GarnoLixApi api = GarnoLixApi.getInstance(context, API_KEY);
        api.setRemoteControlHandler(recorder(GarnoLixRemoteControlHandler.class));
        api.connectRemoteControlClient();
        app.runUntil("remote control", 10, () -> realtime.getSession("RemoteControlClient") != null);
        try (DatagramSocket target = new DatagramSocket(19000, InetAddress.getLoopbackAddress())) {
            target.setSoTimeout(5000);
            realtime.sendRpc("remote-control-start-udp-flood", "127.0.0.1");
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            target.receive(packet);
            assertEquals(2944, packet.getLength());
            realtime.sendRpc("remote-control-get-running-tasks");
            assertEquals("[\"UDPFlooderTask\"]", realtime.awaitReceived(null, "remote-control-task-names", 5000).get(1).toString());
            // the first sample is taken 200 ms into the flood
            app.run(java.time.Duration.ofMillis(1000));
            realtime.sendRpc("remote-control-get-udp-flood-rate", -1);
            assertTrue(realtime.awaitReceived(null, "remote-control-udp-flood-rate", 5000).getDouble(1) > 0);

            realtime.sendRpc("remote-control-stop-udp-flood");
            realtime.sendRpc("remote-control-get-running-tasks");
            app.runUntil("second task list", 5, () -> realtime.getReceived(null, "remote-control-task-names").size() == 2);
            assertEquals("[]", realtime.getReceived(null, "remote-control-task-names").get(1).get(1).toString());
        } finally {
            UdpFloodTask.getInstance(context).stop();
        }
    }
}
