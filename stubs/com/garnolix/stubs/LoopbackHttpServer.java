// Stand-in (loopback) for the web servers behind the fixed hosts: the HTTP server the other stand-ins share.
package com.garnolix.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web servers behind the fixed hosts the code names (the backend API, the browser
 * API, the self-help page, the live-view photo host and the speed-test servers): one plain HTTP/1.1
 * server on loopback. Connections are kept alive, request bodies may be fixed-length or chunked, and
 * a handler may take the socket over (the speed-test WebSocket).
 */
public class LoopbackHttpServer {

    public interface Handler {
        /** Returns false when the request is not this handler's. */
        boolean handle(Exchange exchange) throws IOException;
    }

    private final ServerSocket serverSocket;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Socket> openSockets = new CopyOnWriteArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "loopback-http");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean running = true;

    public LoopbackHttpServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 100, InetAddress.getByName("127.0.0.1"));
        threads.execute(this::acceptLoop);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** http://127.0.0.1:PORT */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        threads.shutdownNow();
        // Kept-alive connections end too, so a stopped server answers nothing more.
        for (Socket socket : openSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                threads.execute(() -> serve(socket));
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        openSockets.add(socket);
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            while (running) {
                Exchange exchange = Exchange.read(s, in, out);
                if (exchange == null) return;
                boolean handled = false;
                for (Handler handler : handlers) {
                    if (handler.handle(exchange)) {
                        handled = true;
                        break;
                    }
                }
                if (!handled) {
                    exchange.respond(404, "text/plain; charset=UTF-8",
                            ("no such path: " + exchange.path).getBytes(StandardCharsets.UTF_8));
                }
                if (exchange.takenOver || exchange.closeAfter) return;
                exchange.drainBody();
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            openSockets.remove(socket);
        }
    }

    /** One request and its response. */
    public static class Exchange {
        public final Socket socket;
        public final String method;
        public final String path;
        /** The raw query, or "" */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        final InputStream in;
        final OutputStream out;
        private final boolean chunked;
        private long remaining;
        private boolean chunkedDone;
        private byte[] body;
        boolean closeAfter;
        boolean takenOver;

        private Exchange(Socket socket, InputStream in, OutputStream out, String method, String target,
                         Map<String, String> headers, boolean http10) {
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.method = method;
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? "" : target.substring(q + 1);
            this.headers = headers;
            this.chunked = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"));
            String length = headers.get("content-length");
            this.remaining = length != null ? Long.parseLong(length.trim()) : 0;
            String connection = headers.getOrDefault("connection", "");
            this.closeAfter = http10 ? !connection.equalsIgnoreCase("keep-alive") : connection.equalsIgnoreCase("close");
        }

        static Exchange read(Socket socket, InputStream in, OutputStream out) throws IOException {
            String requestLine = readLine(in);
            while (requestLine != null && requestLine.isEmpty()) requestLine = readLine(in);
            if (requestLine == null) return null;
            String[] parts = requestLine.split(" ");
            if (parts.length < 3) throw new IOException("bad request line: " + requestLine);
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            return new Exchange(socket, in, out, parts[0], parts[1], headers, parts[2].equals("HTTP/1.0"));
        }

        static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n') break;
                if (b != '\r') line.write(b);
            }
            if (b == -1 && line.size() == 0) return null;
            return line.toString("UTF-8");
        }

        /** A query parameter, URL-decoded, or null. */
        public String param(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (decode(key).equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
            return null;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Reads up to len body bytes; -1 at the end of the body. */
        public int readBody(byte[] buffer, int off, int len) throws IOException {
            if (chunked) {
                if (chunkedDone) return -1;
                if (remaining == 0) {
                    String size = readLine(in);
                    if (size != null && size.isEmpty()) size = readLine(in);
                    if (size == null) throw new EOFException();
                    int semi = size.indexOf(';');
                    remaining = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                    if (remaining == 0) {
                        String trailer;
                        while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        }
                        chunkedDone = true;
                        return -1;
                    }
                }
            } else if (remaining == 0) {
                return -1;
            }
            int n = in.read(buffer, off, (int) Math.min(len, remaining));
            if (n < 0) {
                // The client stopped sending before the declared length (the upload test does)
                remaining = 0;
                chunkedDone = true;
                closeAfter = true;
                return -1;
            }
            remaining -= n;
            return n;
        }

        /** The whole request body (kept, so it can be asked for again). */
        public byte[] body() throws IOException {
            if (body == null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = readBody(buffer, 0, buffer.length)) >= 0) bytes.write(buffer, 0, n);
                body = bytes.toByteArray();
            }
            return body;
        }

        public String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** Reads and drops what is left of the body; returns the number of bytes dropped. */
        public long drainBody() throws IOException {
            if (body != null) return 0;
            byte[] buffer = new byte[65536];
            long total = 0;
            int n;
            while ((n = readBody(buffer, 0, buffer.length)) >= 0) total += n;
            return total;
        }

        public void respond(int code, String contentType, byte[] content) throws IOException {
            writeHead(code, contentType, content.length, null);
            out.write(content);
            out.flush();
        }

        public void respondJson(Object json) throws IOException {
            respond(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Writes the status line and headers; the caller writes exactly length bytes after. */
        public void writeHead(int code, String contentType, long length, Map<String, String> extra) throws IOException {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
            if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n");
            if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
            head.append("Connection: ").append(closeAfter ? "close" : "keep-alive").append("\r\n");
            if (extra != null) {
                for (Map.Entry<String, String> header : extra.entrySet()) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        public OutputStream rawOutput() {
            return out;
        }

        public InputStream rawInput() {
            return in;
        }

        /** The handler keeps the socket; the server closes it when the handler returns. */
        public void takeOver() {
            takenOver = true;
        }

        static String reason(int code) {
            switch (code) {
                case 101: return "Switching Protocols";
                case 200: return "OK";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 404: return "Not Found";
                default: return "Status";
            }
        }
    }
}
