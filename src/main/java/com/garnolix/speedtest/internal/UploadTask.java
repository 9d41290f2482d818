/*
 * Measures upload throughput by sending a hand-built HTTP POST with a zero-filled body over a
 * bound socket and timing how fast the bytes go out. run() resolves the host and connects, writes
 * the header, then writes chunks until one of these happens: the body is sent, the time limit
 * passes, the server sends anything, an IOException occurs, or running turns false. The first
 * chunk starts worker, which samples elapsed time and bytes sent every 100 ms. getBytesAt reads
 * these fields from other threads, and a run that returns normally ends by calling listener.
 */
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
 * Uploads bytesToSend zero-filled bytes as a raw HTTP/1.1 POST over a socket, and records (time,
 * bytes) samples so getBytesAt can report progress at any point in time.
 */
public class UploadTask extends TransferTask {
    public final Context context;
    public final URL url;
    public final long bytesToSend;
    /**
     * Shift added to sample times and subtracted from deadlines, so getBytesAt works on a timeline
     * where this upload begins at offset.
     */
    public volatile long offset = 0;
    public volatile long totalBytesSent   = 0;
    public        long lastByteSentTime;
    public        long endTime;
    public volatile long firstByteSentTime;
    public TransferEndListener          listener;
    public volatile Boolean done      = false;
    public volatile Boolean failed    = false;
    public volatile Boolean throttled = false;
    /**
     * Written by the worker thread and read by getBytesAt on other threads, hence copy-on-write;
     * each pair is (ms since first byte plus offset, total bytes sent).
     */
    public final List<Pair<Long, Long>>   samples            = new CopyOnWriteArrayList<Pair<Long, Long>>();
    public final long                     timeLimit;
    /**
     * Starts false, so a caller must set it true before run() for any chunk to be written;
     * clearing it stops both the write loop and the sampler.
     */
    public        AtomicBoolean running    = new AtomicBoolean(false);
    public        AtomicBoolean      isIpv6 = new AtomicBoolean(false);
    /**
     * A Thread can be started only once, so run() guards worker.start() with the firstByteSentTime
     * check.
     */
    public final Thread             worker   = new Thread(() -> recordSamples());

    // Records (elapsed time, bytes sent) every 100 ms while the upload runs.
    private void recordSamples() {
        while (running.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            // Sample times share the offset-shifted timeline of the deadlines passed to
            // getBytesAt.
            samples.add(new Pair<>(System.currentTimeMillis() - firstByteSentTime + offset, totalBytesSent));
        }

    }

    public UploadTask(Context context, String url, long bytesToSend, long offset, long timeLimit, boolean throttled) {
        super();
        this.bytesToSend = bytesToSend;
        this.context = context;
        this.offset = offset;
        this.timeLimit = timeLimit;
        this.throttled = throttled;
        this.setPriority(Thread.MAX_PRIORITY);
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            // Rethrown unchecked so that url can stay final and a bad address fails at
            // construction.
            throw new RuntimeException("Invalid URL: " + url);
        }
    }

    @Override
    public long getOffset() {

        return offset;
    }

    @Override
    public long getBytesAt(long deadline) {
        var realTimeLength    = getDuration();
        // Deadlines before this upload's start on the shared timeline count no bytes.
        if (deadline < offset) {
            return 0;
        }
        // Throttled uploads discount 5% of the bytes sent.
        if (realTimeLength != 0 && deadline >= offset + realTimeLength) {
            // For example, 1,000,000 bytes sent by a throttled task reports 950,000.
            return throttled ? (long) (totalBytesSent - totalBytesSent * 1.0 * 0.05) : totalBytesSent;
        }
        // A throttled task always takes this branch once it has a duration, whether or not it is
        // done.
        if ((done && !failed || throttled) && realTimeLength != 0) {
            double overhead = totalBytesSent * 1.0 * 0.05;
            // The cast truncates the rate before multiplying. For example, 950,000 bytes over 4000
            // ms gives 237 bytes/ms (237.5 truncated), then 237 × the time since offset.
            return (long) ((totalBytesSent - overhead) / realTimeLength) * (deadline - offset);
        }

        // This is reached when there is no measured duration yet, or when an unthrottled task has
        // a duration but is not cleanly done and the deadline falls inside it.
        return interpolate(samples, offset, deadline);
    }

    @Override
    public long getDuration() {
        var length = lastByteSentTime - firstByteSentTime;
        // lastByteSentTime stays 0 when only one chunk was written, which makes the difference
        // negative, so the duration is 0.
        if (length < 0) {
            return 0;
        }
        return length;
    }

    @Override
    public void run() {
        this.failed = false;
        Socket socket = null;
        try {
            int port = url.getPort();
            // URLs without an explicit port use 80, and the Host header then omits the port.
            if (port == -1) {
                port = 80;
            }
            // Resolves the host once and connects to that address, recording whether it is IPv6.
            var ip = InetAddress.getByName(this.url.getHost());
            if (ip instanceof Inet6Address) {
                isIpv6.set(true);
            }
            long startTime = System.currentTimeMillis();
            socket = SpeedTester.createBoundSocket(context);
            socket.connect(new InetSocketAddress(ip, port));

            while (System.currentTimeMillis() - startTime < 10000 && !socket.isConnected() && running.get()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Content-Length is always the full bytesToSend, even when the write loop stops early.
            StringBuilder stringBuilder = new StringBuilder()
                    .append("POST ").append(url.getPath()).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(url.getHost());
            if (port != 80) {
                stringBuilder.append(':').append(port);
            }
            stringBuilder.append("\r\n")
                         .append("Connection: close\r\n")
                         .append("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.104 Safari/537.36\r\n")
                         .append("Content-Length: ").append(bytesToSend)
                         .append("\r\n\r\n");
            String      request      = stringBuilder.toString();
            OutputStream uploadStream = socket.getOutputStream();
            uploadStream.write(request.getBytes());
            long bytesLeft = bytesToSend;

            // The chunk is never filled, so the body is all zero bytes; throttled uploads write 1
            // KB at a time instead of 8 KB.
            byte[] chunk = new byte[8192];
            if (throttled) {
                chunk = new byte[1024];
            }

            InputStream inputStream = socket.getInputStream();

            // The loop stops as soon as the server has sent anything back, and timeLimit counts
            // from before connect, not from the first byte.
            while (bytesLeft > 0
                   && socket.isConnected()
                   && inputStream.available() == 0
                   && System.currentTimeMillis() - startTime < timeLimit
                   && running.get()) {
                // The last chunk is shortened: 20,000 bytes with 8192-byte chunks are written as
                // 8192, 8192, then 3616.
                int nextChunk = (int) Math.min(bytesLeft, chunk.length);
                uploadStream.write(chunk, 0, nextChunk);
                totalBytesSent += nextChunk;
                bytesLeft -= nextChunk;
                // The first write stamps firstByteSentTime and starts the sampler exactly once. Later
                // writes only move lastByteSentTime.
                if (nextChunk > 0 && firstByteSentTime == 0) {
                    firstByteSentTime = System.currentTimeMillis();
                    worker.start();
                } else if (firstByteSentTime != 0) {
                    lastByteSentTime = System.currentTimeMillis();
                }
            }
            uploadStream.flush();
        } catch (IOException e) {
            // Connection errors end the upload; the result is what was sent so far.
        } finally {
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Clearing running and interrupting the worker ends sampling; the interrupt wakes it from
        // its 100 ms sleep, and it returns.
        running.set(false);
        try {
            worker.interrupt();
        } catch (RuntimeException ignored) {

        }
        endTime = System.currentTimeMillis();
        // A task not marked done by the time the upload ends is flagged failed, so for unthrottled
        // uploads getBytesAt uses samples instead of the average rate.
        if (!done) {
            failed = true;
        }
        // listener must be set before run(), or this call throws.
        listener.run();
    }
}
