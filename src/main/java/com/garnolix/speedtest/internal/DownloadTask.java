package com.garnolix.speedtest.internal;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.helpers.SpeedTester;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads bytesToRead bytes with a raw HTTP/1.1 GET over a socket, and records (time, bytes)
 * samples so getBytesAt can report progress at any point in time. A socket handed over from the
 * previous task of the same connection is reused (keep-alive); it is closed when the body was not
 * read to its end.
 */
public class DownloadTask extends TransferTask {
    public final Context context;
    public final URL url;
    public final long bytesToRead;
    public final long offset;
    public final long timeLimit;
    public volatile long totalBytesRead = 0;
    public volatile long firstByteReadTime;
    public        long lastByteReadTime;
    public        long endTime;
    public        Socket socket;
    public TransferEndListener          listener;
    public final List<Pair<Long, Long>>   samples            = new CopyOnWriteArrayList<Pair<Long, Long>>();
    public        AtomicBoolean running    = new AtomicBoolean(false);
    public        AtomicBoolean      isIpv6 = new AtomicBoolean(false);
    public final Thread             worker   = new Thread(() -> recordSamples());

    // Records (time on the timeline, bytes read) every 100 ms while the download runs.
    private void recordSamples() {
        while (running.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            samples.add(new Pair<>(System.currentTimeMillis() - firstByteReadTime + offset, totalBytesRead));
        }
    }

    public DownloadTask(Context context, String url, long bytesToRead, long offset, long timeLimit, Socket socket) {
        super();
        this.context = context;
        this.bytesToRead = bytesToRead;
        this.offset = offset;
        this.timeLimit = timeLimit;
        this.socket = socket;
        this.setPriority(Thread.MAX_PRIORITY);
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL: " + url);
        }
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public long getBytesAt(long deadline) {
        long realTimeLength = getDuration();
        if (deadline < offset) {
            return 0;
        }
        if (realTimeLength != 0 && deadline >= offset + realTimeLength) {
            return totalBytesRead;
        }
        return interpolate(samples, offset, deadline);
    }

    @Override
    public long getDuration() {
        long length = lastByteReadTime - firstByteReadTime;
        return length < 0 ? 0 : length;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        try {
            int port = url.getPort();
            // -1 means the URL has no explicit port, so the HTTP default is used.
            if (port == -1) {
                port = 80;
            }
            if (socket == null) {
                InetAddress ip = InetAddress.getByName(url.getHost());
                if (ip instanceof Inet6Address) {
                    isIpv6.set(true);
                }
                socket = SpeedTester.createBoundSocket(context);
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(ip, port), 10000);
            }
            // A stalled server ends the task after 10 s without data.
            socket.setSoTimeout(10000);

            StringBuilder stringBuilder = new StringBuilder()
                    .append("GET ").append(url.getPath()).append('?').append(url.getQuery()).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(url.getHost());
            // The Host header carries the port only when it is not 80.
            if (port != 80) {
                stringBuilder.append(':').append(port);
            }
            stringBuilder.append("\r\n")
                         .append("Content-type: application/octet-stream\r\n")
                         .append("Connection: keep-alive\r\n")
                         .append("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.101 Safari/537.36\r\n")
                         .append("Accept: */*\r\n\r\n");
            OutputStream requestStream = socket.getOutputStream();
            requestStream.write(stringBuilder.toString().getBytes());
            requestStream.flush();

            // The status line and headers are read byte by byte, so no body byte is taken from
            // the stream before it is counted.
            InputStream inputStream = socket.getInputStream();
            StringBuilder header = new StringBuilder();
            while (!header.toString().endsWith("\r\n\r\n")) {
                int b = inputStream.read();
                if (b == -1) {
                    throw new IOException("Connection closed in the response header");
                }
                header.append((char) b);
            }
            // Only a 200 answer carries the test data.
            if (!header.toString().matches("(?s)HTTP/1\\.[01] 200.*")) {
                throw new IOException("Download failed: " + header.substring(0, header.indexOf("\r\n")));
            }

            byte[] chunk = new byte[65536];
            running.set(true);
            // The loop stops on whichever comes first: all bytes read, the server closing the
            // connection, timeLimit ms since startTime, or running being cleared.
            while (totalBytesRead < bytesToRead
                   && System.currentTimeMillis() - startTime < timeLimit
                   && running.get()) {
                int read = inputStream.read(chunk, 0, (int) Math.min(chunk.length, bytesToRead - totalBytesRead));
                if (read == -1) {
                    break;
                }
                totalBytesRead += read;
                if (firstByteReadTime == 0) {
                    firstByteReadTime = System.currentTimeMillis();
                    worker.start();
                } else {
                    lastByteReadTime = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            // Connection errors end the download; the result is what was read so far.
        } finally {
            // Only a connection whose response was read to its end can carry the next request.
            if (socket != null && totalBytesRead < bytesToRead) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        }
        running.set(false);
        worker.interrupt();
        endTime = System.currentTimeMillis();
        listener.run();
    }

    /** Stops the download and closes its connection. */
    public void cancel() {
        running.set(false);
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
