// Stand-in (loopback) for the public speed-test servers and their server list.
package com.garnolix.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the public speed-test servers and their server list (the hosts named in
 * speedtest.SpeedTest and helpers.SpeedTester): on the shared loopback HTTP server it serves the
 * server-list JSON (any path ending in /js/servers), the WebSocket /ws (HI -> HELLO, PING -> PONG
 * with the server's clock in ms), GET /hello, GET /download?size=N (N bytes on a kept-alive
 * connection) and POST /upload (the body drained before the "size=N" answer).
 */
public class SpeedTestStandIn implements LoopbackHttpServer.Handler {
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final String VERSION = "2.9";

    private final LoopbackHttpServer server;
    private final JSONArray serverTemplates;

    private final AtomicLong bytesDownloaded = new AtomicLong();
    private final AtomicLong bytesUploaded = new AtomicLong();
    private final AtomicInteger serverListRequests = new AtomicInteger();
    private final AtomicInteger downloadRequests = new AtomicInteger();
    private final AtomicInteger uploadRequests = new AtomicInteger();
    private final AtomicInteger pings = new AtomicInteger();

    /**
     * @param serverTemplates the "speedTestServers" entries of the settings file; each one is served
     *                        with "host" and "url" pointing at this server
     */
    public SpeedTestStandIn(LoopbackHttpServer server, JSONArray serverTemplates) {
        this.server = server;
        this.serverTemplates = serverTemplates != null ? serverTemplates : new JSONArray();
        server.addHandler(this);
    }

    /** "127.0.0.1:PORT", the host of every served server entry. */
    public String getHost() {
        return "127.0.0.1:" + server.getPort();
    }

    public JSONArray serverList() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < serverTemplates.length(); i++) {
            JSONObject entry = new JSONObject(serverTemplates.getJSONObject(i).toString());
            entry.put("host", getHost());
            entry.put("url", "http://" + getHost() + "/speedtest/upload.php");
            if (!entry.has("id")) entry.put("id", String.valueOf(i + 1));
            list.put(entry);
        }
        return list;
    }

    @Override
    public boolean handle(LoopbackHttpServer.Exchange exchange) throws IOException {
        String path = exchange.path;
        try {
            if (path.endsWith("/js/servers")) {
                serverListRequests.incrementAndGet();
                exchange.respondJson(serverList());
            } else if (path.equals("/ws")) {
                webSocket(exchange);
            } else if (path.equals("/hello")) {
                exchange.respond(200, "text/plain", ("hello " + VERSION + " " + new Date()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download") && exchange.method.equals("GET")) {
                download(exchange);
            } else if (path.endsWith("/upload") || path.endsWith("/upload.php")) {
                uploadRequests.incrementAndGet();
                long size = exchange.drainBody();
                bytesUploaded.addAndGet(size);
                exchange.respond(200, "text/plain", ("size=" + size).getBytes(StandardCharsets.UTF_8));
            } else {
                return false;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    private void download(LoopbackHttpServer.Exchange exchange) throws IOException {
        downloadRequests.incrementAndGet();
        String sizeParam = exchange.param("size");
        long size;
        try {
            size = sizeParam == null ? 0 : Long.parseLong(sizeParam);
        } catch (NumberFormatException e) {
            exchange.respond(400, "text/plain", "bad size".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.writeHead(200, "application/octet-stream", size, Collections.singletonMap("Cache-Control", "no-cache"));
        OutputStream out = exchange.rawOutput();
        byte[] chunk = new byte[65536];
        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (i * 31 + 7);
        long left = size;
        while (left > 0) {
            int n = (int) Math.min(chunk.length, left);
            out.write(chunk, 0, n);
            left -= n;
            bytesDownloaded.addAndGet(n);
        }
        out.flush();
    }

    private void webSocket(LoopbackHttpServer.Exchange exchange) throws IOException {
        String key = exchange.header("sec-websocket-key");
        if (key == null || !"websocket".equalsIgnoreCase(exchange.header("upgrade"))) {
            exchange.respond(400, "text/plain", "websocket upgrade expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.takeOver();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Upgrade", "websocket");
        headers.put("Sec-WebSocket-Accept", acceptKey(key));
        StringBuilder head = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\n");
        head.append("Connection: Upgrade\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        OutputStream out = exchange.rawOutput();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        DataInputStream in = new DataInputStream(exchange.rawInput());
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0f;
            long length = b1 & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];

            if (opcode == 8) {
                // Close: answer with the same status and end
                writeFrame(out, 8, payload);
                return;
            } else if (opcode == 9) {
                writeFrame(out, 10, payload);
            } else if (opcode == 1 || opcode == 2) {
                String message = new String(payload, StandardCharsets.UTF_8).trim();
                String reply = answer(message);
                if (reply != null) writeFrame(out, 1, reply.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The speed-test text protocol: HI -> HELLO, PING x -> PONG now-ms; null for anything else. */
    String answer(String message) {
        if (message.equals("HI") || message.startsWith("HI ")) {
            return "HELLO " + VERSION + " (" + VERSION + ".0) " + new Date();
        }
        if (message.equals("PING") || message.startsWith("PING ")) {
            pings.incrementAndGet();
            return "PONG " + System.currentTimeMillis();
        }
        return null;
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }

    static String acceptKey(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((key.trim() + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getBytesDownloaded() {
        return bytesDownloaded.get();
    }

    public long getBytesUploaded() {
        return bytesUploaded.get();
    }

    public int getServerListRequests() {
        return serverListRequests.get();
    }

    public int getDownloadRequests() {
        return downloadRequests.get();
    }

    public int getUploadRequests() {
        return uploadRequests.get();
    }

    /** PING messages answered over /ws. */
    public int getPings() {
        return pings.get();
    }
}
