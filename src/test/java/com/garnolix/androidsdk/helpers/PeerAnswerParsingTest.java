package com.garnolix.androidsdk.helpers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.tasks4.HTTPDeviceDiscoveryTask;
import com.garnolix.androidsdk.tasks4.NsdTask;
import com.garnolix.androidsdk.tasks4.PingBlasterTask;
import com.garnolix.androidsdk.tasks4.RouterHttpTask;
import com.garnolix.androidsdk.tasks4.SsdpTask;
import com.garnolix.androidsdk.tasks4.StatusFetchTask;
import com.garnolix.androidsdk.tasks4.TracerouteTask;
import com.garnolix.networkanalyzer.AppDriver;
import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/** How the diagnostics read what their peers answer, each peer a small server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PeerAnswerParsingTest {
    private static final String INFO = "{\"session\":{\"id\":\"s42\"},\"items\":[1,\"two\"]}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> reports = Collections.synchronizedList(new ArrayList<>());
    private RealtimeClient client;

    @Before
    public void setUp() {
        FirebaseApp.initializeApp(context);
        AppDriver.wifiOnLoopback();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // keeps what the tasks report instead of sending it to the backend
        client = new RealtimeClient(context, null, null, "test", UUID.randomUUID()) {
            @Override public void reportTaskState(String name, String state) { reports.add(name + " " + state); }
            @Override public void reportHttpResult(HttpProbe.HttpResponse page) { reports.add(page.host + " " + page.code + " " + page.headers.get("Server") + " " + page.body); }
            @Override public void reportStatusObject(String name, String body, String path) { reports.add(name + "=" + body); }
            @Override public void reportTracerouteResult(String host, String hops) { reports.add(host + " " + hops.replaceAll("\\d+ms", "Nms")); }
            @Override public void reportPingBlaster(String target, boolean isTcp, List<Integer> rtts) { reports.add(target + (isTcp ? " tcp " : " icmp ") + rtts.toString().replaceAll("\\b\\d{1,3}\\b", "N")); }
        };
    }

    @Test
    public void tcpPortCheckPassesOnlyWhenThePeerEchoesItsUuid() throws Exception {
        assertEquals("true true", tcpCheck(request -> request));
        assertEquals("true false", tcpCheck(request -> request.replaceAll("\"uuid\":\"[^\"]+\"", "\"uuid\":\"other\"")));
        assertEquals("true false", tcpCheck(request -> null)); // closed without a reply
        assertEquals("false false", handshake(closedPort()));
    }

    @Test
    public void routerPageComesFrom8080WhenPort80IsClosedAndAnErrorPageIsNotReported() throws Exception {
        int[] status = {200};
        HttpServer router = serve("127.0.0.88", 8080, exchange -> respond(exchange, status[0], "<title>Router</title>"));
        try {
            new RouterHttpTask(context, client, "127.0.0.88").run();
            await("the router page", () -> reports.contains("RouterHTTPTask done"));
            assertEquals("[RouterHTTPTask started, 127.0.0.88 200 TestRouter <title>Router</title>, RouterHTTPTask done]", reports.toString());
            reports.clear();
            status[0] = 500;
            new RouterHttpTask(context, client, "127.0.0.88").run();
            await("the router task", () -> reports.contains("RouterHTTPTask done"));
            assertEquals("[RouterHTTPTask started, RouterHTTPTask done]", reports.toString());
        } finally {
            router.stop(0);
        }
    }

    @Test
    public void statusObjectsFillLaterRequestsFromTheHostsEarlierAnswers() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer device = serve("127.0.0.1", 0, exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8) + " " + exchange.getRequestHeaders().getFirst("X-Item"));
            respond(exchange, path.equals("/missing") ? 404 : 200, path.equals("/info") ? INFO : "ok");
        });
        String port = String.valueOf(device.getAddress().getPort());
        ScanConfig config = new ScanConfig();
        config.applyConfig(new JSONObject().put("statusObjectTargets", new JSONObject().put("a", target(port, "/info")).put("c", target(port, "/missing"))
                .put("b", target(port, "/login").put("body", "{\"token\":\"%a_session_id%\"}").put("headers", new JSONObject().put("X-Item", "%a_items_1%")))));
        HttpDeviceScanner.HttpDevice found = new HttpDeviceScanner(context, config, "127.0.0.1", null, null).new HttpDevice("127.0.0.1");
        HTTPDeviceDiscoveryTask discovery = new HTTPDeviceDiscoveryTask(context, client, config, "127.0.0.1", null) {
            @Override public List<HttpDeviceScanner.HttpDevice> getDevices() { return Collections.singletonList(found); }
        };
        try {
            new StatusFetchTask(context, client, config, null, null, null, discovery, null).run();
            await("the status objects", () -> reports.contains("StatusObjectFetchTask done"));
        } finally {
            device.stop(0);
        }
        assertEquals("[GET /info  null, POST /login {\"token\":\"s42\"} two, GET /missing  null]", seen.toString());
        assertEquals("[StatusObjectFetchTask started, a=" + INFO + ", b=ok, StatusObjectFetchTask done]", reports.toString());
    }

    @Test
    public void statusObjectsFinishWhenSsdpAndMdnsHaveReportedNoList() throws Exception {
        ScanConfig config = new ScanConfig();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        new StatusFetchTask(context, client, config, null, new SsdpTask(context, client, config, "127.0.0.1", "127.0.0.1"),
                new NsdTask(context, client, config), null, null).run();
        await("the status objects", () -> reports.contains("StatusObjectFetchTask done"));
        assertEquals("[StatusObjectFetchTask started, StatusObjectFetchTask done]", reports.toString());
        // its request queue's dispatchers end with it
        Set<Thread> left = new HashSet<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            left = new HashSet<>(Thread.getAllStackTraces().keySet());
            left.removeAll(before);
            left.removeIf(thread -> !(thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher));
            if (left.isEmpty()) break;
        }
        assertEquals("[]", left.toString());
    }

    @Test
    public void pingBlasterWithoutHostsFinishes() throws Exception {
        ScanConfig config = new ScanConfig();
        config.applyConfig(new JSONObject().put("pingBlasterTaskHostnameListNew", new JSONArray()));
        new PingBlasterTask(context, client, config).run();
        await("the ping blaster", () -> reports.contains("PingBlasterTask done"));
    }

    @Test
    public void pingBlasterReadsPingRepliesAndFailedTcpConnects() throws Exception {
        String tcpClosed = "127.0.0.1:" + closedPort();
        ScanConfig config = new ScanConfig();
        config.applyConfig(new JSONObject().put("pingBlasterTaskHostnameListNew", new JSONArray().put("127.0.0.1").put(tcpClosed))
                .put("pingBlasterTaskMinPings", 1).put("pingBlasterTaskMaxPings", 2).put("pingBlasterTaskTimeoutSeconds", 1).put("pingBlasterTaskDelayMillis", 0));
        new PingBlasterTask(context, client, config).run();
        await("the ping blaster", () -> reports.contains("PingBlasterTask done"));
        // round trips in ms; a lost probe is MAX_VALUE
        assertTrue(reports.toString(), reports.containsAll(Arrays.asList("127.0.0.1 icmp [N, N]", tcpClosed + " tcp [2147483647, 2147483647]")));
    }

    @Test
    public void tracerouteReadsTheReplyAddressForIpv4AndIpv6AndRepingsItFromTheCache() throws Exception {
        ScanConfig config = new ScanConfig();
        config.applyConfig(new JSONObject().put("tracerouteList", new JSONArray().put("127.0.0.1").put("::1")).put("tracerouteCount", 2)
                .put("tracerouteMaxConcurrent", 1).put("tracerouteTaskMaxHops", 2).put("tracerouteTaskTimeoutMillisV2", 5000));
        new TracerouteTask(context, client, config).run();
        await("the traceroutes", () -> reports.contains("TracerouteTask done"));
        // the target answers at the first hop, so the trace ends there; the repeat re-pings the cached hop
        assertEquals("[TracerouteTask started, 127.0.0.1 1: 127.0.0.1\tNms\n, ::1 1: ::1\tNms\n, 127.0.0.1 1: 127.0.0.1\tNms\n, ::1 1: ::1\tNms\n, TracerouteTask done]",
                reports.toString());
    }

    @Test
    public void ptrAnswersNameOnlyTheAddressesThatHaveOne() throws Exception {
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.12.53", 53))) {
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                        dns.receive(packet);
                        Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                        Name name = query.getQuestion().getName();
                        query.getHeader().setFlag(Flags.QR);
                        if (name.toString().equals("7.0.0.127.in-addr.arpa.")) query.addRecord(new PTRRecord(name, DClass.IN, 60, Name.fromString("nas.lan.")), Section.ANSWER);
                        else query.getHeader().setRcode(Rcode.NXDOMAIN);
                        byte[] wire = query.toWire();
                        dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            }).start();
            // one query first, so that the resolver's 100 ms timeout does not meet a cold start
            Lookup warmUp = new Lookup("1.0.0.127.in-addr.arpa.", Type.PTR);
            warmUp.setResolver(new SimpleResolver("127.0.12.53"));
            warmUp.run();

            CompletableFuture<Map<String, List<String>>> names = new CompletableFuture<>();
            new HostnameResolver(context, Arrays.asList("127.0.0.7", "127.0.0.8", "fe80::1"), "127.0.12.53", new GarnoLixCallback<Map<String, List<String>>>() {
                @Override public void onResponse(Map<String, List<String>> response) { names.complete(response); }
            }).resolveAll();
            assertEquals("{127.0.0.7=[nas.lan.]}", names.get(10, TimeUnit.SECONDS).toString());
        }
    }

    private static String tcpCheck(UnaryOperator<String> reply) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    byte[] buffer = new byte[1024];
                    String answer = reply.apply(new String(buffer, 0, peer.getInputStream().read(buffer), UTF_8));
                    if (answer != null) peer.getOutputStream().write(answer.getBytes(UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            return handshake(server.getLocalPort());
        }
    }

    private static String handshake(int port) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        new TcpHandshaker("127.0.0.1", port, 3000, false, (connected, passed) -> result.complete(connected + " " + passed));
        return result.get(10, TimeUnit.SECONDS);
    }

    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    private static JSONObject target(String port, String path) throws Exception {
        return new JSONObject().put("httpDiscoverable", true).put("port", port).put("path", path);
    }

    private static HttpServer serve(String host, int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Server", "TestRouter");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
