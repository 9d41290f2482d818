/*
 * Runs a network speed test on its own thread: it gathers candidate servers, ranks them by
 * WebSocket ping gaps or HTTP latency, then measures download and afterwards upload throughput
 * against the top server and up to three other pinged hosts. Transfer tasks are threads that speak
 * raw HTTP over sockets and sample their byte counts. Follow-up tasks are chained so their bytes
 * lie end to end on a per-chain timeline, which SpeedStats slices into segments to derive Mbps.
 * Control passes from run() to startSpeedTest, the download cycle in finishOrStartTask,
 * startUploads and checkUploadProgress, and ends in completeTest, which nulls the callbacks that
 * later steps check before acting.
 */
package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.http.ServerSetting;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static counters (initialThreads, maxThreads, threadCount, connectionIndex, lowBandwidth) are
 * shared by all instances in the process and are partly reset by the constructor; everything after
 * ranking runs on the main looper and on the task threads.
 */
public class SpeedTester extends SafeThread {

    /**
     * Pairs a host with the figure its warm-up task reports through DownloadTask.getSpeed;
     * startSpeedTest sorts these largest first to weight the later connections.
     */
    class HostSpeed {
        private String host;
        private Double speed;

        public HostSpeed(String host, Double speed){
            this.host=host;
            this.speed=speed;
        }

        public Double getSpeed() {
            return speed;
        }

        public String getHost() {
            return host;
        }
    }

    /**
     * startTime is not a clock reading but the task's offset on its chain's timeline: the first
     * task of a chain starts at 0 and each follow-up at the previous task's startTime plus
     * elapsedTime. elapsedTime spans the first byte to the latest write or read. bytesAt(t) gives
     * cumulative bytes at timeline time t, and SpeedStats sums these across tasks.
     */
    abstract static class TransferTask extends Thread {
        long startTime;
        long elapsedTime;

        abstract double bytesAt(long t);
    }

    public static class UploadTask extends TransferTask {
        long averagePing;
        private String url;
        private long bytesSent = 0;
        private long contentLength;

        private long firstByteTime;
        private long endTime;
        /**
         * (timeline time, bytes) pairs appended by the sampler thread and read by bytesAt on other
         * threads, hence the copy-on-write list.
         */
        private List<Pair<Long, Long>> samples = new CopyOnWriteArrayList<>();
        /**
         * Records bytesSent every 33 ms until running is cleared or the thread is interrupted; the
         * first write in run() starts it.
         */
        private final SafeThread sampler = new SafeThread() {
            @Override
            public void run() {
                super.run();
                for (; ; ) {
                    if (!running.get()) {
                        break;
                    }
                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        break;
                    }
                    long sampleTime = SystemClock.uptimeMillis();
                    long sampleBytes = bytesSent;
                    // Maps the uptime reading onto the chain timeline: with startTime 2000 and
                    // firstByteTime 50000, a reading at 50330 becomes 2330.
                    sampleTime = startTime + sampleTime - firstByteTime;
                    samples.add(new Pair<>(sampleTime, sampleBytes));
                }
            }
        };
        /**
         * Budget in ms for the connect wait and the writes, measured from run()'s own uptime
         * reading; startUploadTask leaves it at 10000.
         */
        long timeoutMs = 10000;
        private final Context context;
        private long finishTime;
        private volatile boolean isIpv6 = false;
        /**
         * Set by startUpload and cleared by finish() and at the end of run(); the write loop and
         * the sampler stop once it is false.
         */
        private AtomicBoolean running = new AtomicBoolean(false);
        private GarnoLixCallback<UploadTask> callback;
        /**
         * completed is set by finish(). aborted is set when run() ends before finish() was called,
         * and it keeps a later finish() from overwriting elapsedTime.
         */
        private volatile Boolean completed = false;
        private volatile Boolean aborted = false;

        public UploadTask(String url, long contentLength, Context context) {
            this.url = url;
            this.contentLength = contentLength;
            this.context = context;
        }

        /**
         * Returns 0 before the task's offset and the final count after its end, else a straight
         * line or the sampled curve. Straight-line example: 1,000,000 bytes over an elapsedTime of
         * 2000 ms give 475,000 bytes at startTime + 1000.
         */
        @Override
        double bytesAt(long t) {
          if (t < startTime) {
              return 0;
          }
          if (elapsedTime != 0 && t >= startTime + elapsedTime) {
              return bytesSent;
          }
          // elapsedTime is kept by the sending thread and finish(). Until a low-bandwidth task has
          // one, after its second write, it is read from its samples.
          if ((completed && !aborted && elapsedTime != 0) || lowBandwidth && elapsedTime > 0) {
              // Once the upload is finished, or when bandwidth is low, the sampled curve is
              // replaced by a straight line. The line runs from 0 at the task's startTime with a
              // slope of 95% of the average rate, measured from the first byte to the end.
              return ((double)bytesSent - 0.05 * 1.0 * bytesSent)/elapsedTime  * (t - startTime);
          }
          // The walk starts at (startTime, 0), so a time before the first sample interpolates up
          // from zero.
          long prevT = startTime;
          double prevB = 0;
          // the sampler thread keeps appending, so only walk the samples present now
          for (int i = 0, n = samples.size(); i < n; ++i) {
              Pair<Long, Long> sample = samples.get(i);
              long sampleT = sample.first;
              long sampleB = sample.second;
              // Example: a previous point (2000, 0) and a sample (2100, 80000) give 40000 bytes
              // for t = 2050.
              if (sampleT == t) {
                  return sampleB;
              } else if (sampleT > t) {
                  // Linear interpolation between the previous sample and this one.
                  return prevB + (double)(t - prevT)/(sampleT - prevT) * (sampleB - prevB);
              }
              prevT = sampleT;
              prevB = sampleB;
          }
          // Past the last sample, the last sampled count is held, which can trail bytesSent by up
          // to one sampling period.
          return prevB;

        }

        /**
         * Called by checkUploadProgress when the upload window closes. It fixes elapsedTime from
         * the first byte to now unless run() already marked the task aborted, moves bytesAt to its
         * straight line through completed, and clears running so the write loop and the sampler
         * stop.
         */
        public void finish() {
            endTime = SystemClock.uptimeMillis();
            if (!aborted) {
                elapsedTime = (endTime - firstByteTime);
            }
            completed = true;
            running.set(false);
        }

        public long getUploadedBytes() {
            return bytesSent;
        }

        /**
         * running is set before start() because the write loop's condition reads it, and the
         * callback is stored first so run() can invoke it at the end.
         */
        public void startUpload(GarnoLixCallback<UploadTask> callback) {
            running.set(true);
            this.callback = callback;
            this.start();
        }

        /**
         * Opens a fresh socket, sends a POST header carrying the Content-Length, then writes
         * zero-filled chunks. The callback fires on this task thread once writing ends, whether by
         * completion, error or stop.
         */
        @Override
        public void run() {
            aborted = false;

            Socket socket = null;
            try {
                URL parsedUrl = new URL(url);
                // The URL reports -1 when no port is given; 80 is used then, and the Host header
                // carries a port only when it differs from 80.
                int port = parsedUrl.getPort();
                if (port == -1) {
                    port = 80;
                }
                InetAddress address = resolveHost(parsedUrl.getHost());
                if (address instanceof Inet6Address) {
                    isIpv6 = true;
                }

                // This local startTime shadows the field: it times the connect wait and the
                // timeoutMs budget, while the field keeps the chain offset that bytesAt uses.
                long startTime = SystemClock.uptimeMillis();
                // Connect to the server
                socket = createBoundSocket(context);
                // connect blocks until it connects or throws, so the wait loop after it normally
                // exits at once; it also exits when running has been cleared.
                socket.connect(new InetSocketAddress(address, port));
                while (SystemClock.uptimeMillis() - startTime < 10000) {
                    if (socket.isConnected() || !running.get()) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Prepare an HTTP POST request
                StringBuilder headerBuilder = new StringBuilder();
                headerBuilder.append("POST " + parsedUrl.getPath() + " HTTP/1.1\r\n");
                headerBuilder.append("Host: ");
                headerBuilder.append(parsedUrl.getHost());
                if (port != 80) {
                    headerBuilder.append(':');
                    headerBuilder.append(port);
                }
                headerBuilder.append("\r\n");
                headerBuilder.append("Connection: close" + "\r\n");
                headerBuilder.append("User-Agent: " + "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.104 Safari/537.36\r\n");
                headerBuilder.append("Content-Length: " + this.contentLength + "\r\n\r\n");

                // Send the header and the data to the server
                OutputStream outputStream = socket.getOutputStream();

                outputStream.write(headerBuilder.toString().getBytes());

                long remaining = this.contentLength;
                // Nothing writes into this buffer, so it stays zero-filled; only its length
                // matters.
                byte[] buffer = new byte[8192];

                InputStream is = socket.getInputStream();
                // Writing stops when the body is fully sent, the socket is no longer connected,
                // the server has already sent bytes back (for example an early response), the
                // budget is spent, or finish() cleared running.
                while (remaining > 0
                        && socket.isConnected()
                        && is.available() == 0
                        && SystemClock.uptimeMillis() - startTime < timeoutMs
                        && running.get()) {
                    // Chunks are 8192 bytes except the last: 25,000,000 bytes need 3052 writes,
                    // the last one 6,208 bytes.
                    int sent = (int) Math.min(remaining, buffer.length);
                    outputStream.write(buffer, 0, sent);
                    if (sent > 0) {
                        bytesSent += sent;
                    }
                    // The first write sets firstByteTime after its bytes are already counted and
                    // starts the sampler; each later write stretches elapsedTime to the latest
                    // write.
                    if (sent > 0 && firstByteTime == 0) {
                        firstByteTime = SystemClock.uptimeMillis();
                        sampler.start();
                    } else if (firstByteTime != 0){
                        endTime = SystemClock.uptimeMillis();
                        elapsedTime = endTime - firstByteTime;
                    }
                    remaining -= sent;
                }
                outputStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {

                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // running is cleared and the sampler interrupted so that no samples are added after
            // the byte count stops.
            running.set(false);
            try {
                sampler.interrupt();
            } catch (Exception ex) {

            }
            // Bytes per ms times 8 / 1000 is Mbps: 25,000,000 bytes in 10,000 ms give 20. The
            // value feeds only the log line.
            double speed = (double)contentLength/elapsedTime * 8 / 1000;
            Logger.error("SpeedTester", "Upload task done: "  + "Start " + startTime + ", End: " + (startTime + elapsedTime) + ", Elapsed: " + elapsedTime + ", Bytes: " + contentLength + " Average: " + speed + "mbps");
            finishTime = SystemClock.uptimeMillis();
            // Ending here before finish() marks the task aborted, so bytesAt keeps the sampled
            // curve (or the low-bandwidth line) and a later finish() keeps this elapsedTime.
            if (!completed) {
                aborted = true;
            }
            // Completion is reported on this task thread, not on the main thread.
            callback.onResponse(this);
        }
    }

    /**
     * A GET of a sized body over a blocking SocketChannel. The channel is public so that a
     * follow-up task can take it over and send its request on the same keep-alive connection; it
     * is nulled here when the server closes it.
     */
    static class DownloadTask extends TransferTask {
        public SocketChannel channel;
        private String url;
        private long bytesReceived;
        private long expectedSize;

        private long connectTime;
        private long firstByteTime;
        private long endTime;
        private List<Pair<Long, Long>> samples = new CopyOnWriteArrayList<>();
        /**
         * Records (timeline time, bytesReceived) every 100 ms; it has no running flag and ends
         * only when interrupted at the end of run().
         */
        private final SafeThread sampler = new SafeThread() {
            @Override
            public void run() {
                super.run();
                for (; ; ) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                    long sampleTime = SystemClock.uptimeMillis();
                    long sampleBytes = bytesReceived;
                    sampleTime = startTime + sampleTime - firstByteTime;
                    samples.add(new Pair<>(sampleTime, sampleBytes));
                }
            }
        };
        private Context context;
        long timeoutMs = 10000;
        private GarnoLixCallback<DownloadTask> callback;
        private String host;
        private volatile boolean isIpv6 = false;
        private long finishTime;

        DownloadTask(String url, long expectedSize, Context context) {
            this.url = url;
            this.expectedSize = expectedSize;
            this.context = context;
        }

        public String getHost() {
            return host;
        }

        /**
         * Returns a byte count, not Mbps, and serves to rank hosts after warm-up. A finished task
         * projects its rate from connect to finish forward to now: 5,000,000 bytes over 500 ms is
         * 10,000 bytes per ms (long division), so 600 ms after connect it gives 6,000,000, the
         * larger of that and the bytes received. A task still running reports its bytes so far.
         */
        public Double getSpeed() {
            long duration;
            double speed = 0.0;
            if (finishTime > connectTime) {
                duration = SystemClock.uptimeMillis() - connectTime;
                speed = Math.max(bytesReceived/(finishTime - connectTime) * duration, bytesReceived * 1.0);
            } else {
                speed = bytesReceived * 1.0;
            }
            return speed;
        }

        public void setHost(String host) {
            this.host = host;
        }

        /**
         * Same lookup as UploadTask.bytesAt without the straight-line case: 0 before the offset,
         * the final count after the end, otherwise interpolated samples.
         */
        @Override
        double bytesAt(long t) {
            if (t < startTime) {
                return 0;
            }
            if (elapsedTime != 0 && t >= startTime + elapsedTime) {
                return bytesReceived;
            }
            long prevT = startTime;
            double prevB = 0;
            // the sampler thread keeps appending, so only walk the samples present now
            for (int i = 0, n = samples.size(); i < n; ++i) {
                Pair<Long, Long> sample = samples.get(i);
                long sampleT = sample.first;
                long sampleB = sample.second;
                if (sampleT == t) {
                    return sampleB;
                } else if (sampleT > t) {
                    return prevB + (double)(t - prevT)/(sampleT - prevT) * (sampleB - prevB);
                }
                prevT = sampleT;
                prevB = sampleB;
            }
            return prevB;
        }

        public void startDownload(GarnoLixCallback<DownloadTask> endCallback) {
            this.callback = endCallback;
            this.start();
        }

        /**
         * Resolves and connects only when no channel was handed over, sends the GET header, reads
         * until the headers end, then counts body bytes and discards them. The callback gets null
         * for a malformed URL and this task otherwise.
         */
        @Override
        public void run() {
            // This local startTime times the connect wait and timeoutMs; the field keeps the chain
            // offset.
            long startTime = SystemClock.uptimeMillis();
            URL parsedUrl;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e) {
                callback.onResponse(null);
                return;
            }

            try {
                int port = parsedUrl.getPort();
                if (port == -1) {
                    port = 80;
                }

                // A channel passed on from the previous task is already connected, so resolution
                // and setup are skipped.
                if (channel == null) {
                    InetAddress address = resolveHost(parsedUrl.getHost());
                    if (address instanceof Inet6Address) {
                        isIpv6 = true;
                    }

                    InetSocketAddress socketAddress = new InetSocketAddress(address, port);

                    // This socket serves only to supply a local address, which the channel binds
                    // to on API 24 and later when one is set.
                    Socket socket = createBoundSocket(context);

                    // Connect to the server
                    channel = SocketChannel.open();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (socket.getLocalSocketAddress() != null) {
                            channel.bind(socket.getLocalSocketAddress());
                        }
                    }

                    channel.configureBlocking(true);
                    // Both branches set the same traffic class value and a large receive buffer;
                    // the older API goes through the socket methods instead of channel options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channel.setOption(StandardSocketOptions.SO_RCVBUF, 64*1024*1024);
                        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                        channel.setOption(StandardSocketOptions.IP_TOS, 8);
                    } else {
                        channel.socket().setTrafficClass(8);
                        channel.socket().setPerformancePreferences(0, 0, 1);
                        channel.socket().setReceiveBufferSize(10*1024*1024);
                    }
                    channel.connect(socketAddress);
                    Log.e("GKGKGK", "NEW SOCKET HERE");
                }

                // connect on a blocking channel returns once connected, so this wait normally ends
                // at once.
                while (SystemClock.uptimeMillis() - startTime < 10000) {
                    if (channel.isConnected()) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // connectTime anchors getSpeed's rate estimate.
                connectTime = SystemClock.uptimeMillis();
                // Prepare an HTTP GET request
                StringBuilder headerBuilder = new StringBuilder();
                headerBuilder.append("GET ");
                // URLs built by startDownloadTask carry a query (nocache, size, guid), which is
                // copied after the path.
                headerBuilder.append(parsedUrl.getPath() + "?" + parsedUrl.getQuery());
                headerBuilder.append(" HTTP/1.1\r\n");
                headerBuilder.append("Host: ");
                headerBuilder.append(parsedUrl.getHost());
                if (port != 80) {
                    headerBuilder.append(':');
                    headerBuilder.append(port);
                }
                headerBuilder.append("\r\n");
                headerBuilder.append("Content-type: "+ "application/octet-stream" + "\r\n");
                // keep-alive is what lets startDownloadTask hand this channel to the next task for
                // its request.
                headerBuilder.append("Connection: keep-alive" + "\r\n");
                headerBuilder.append("User-Agent: " + "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.101 Safari/537.36\r\n");
                headerBuilder.append("Accept: */*\r\n\r\n");

                // Send the header to the server
                byte[] header = headerBuilder.toString().getBytes();
                ByteBuffer buffer = ByteBuffer.allocate(header.length);
                buffer.put(header);
                ((Buffer) buffer).flip();
                // write may send only part of the buffer, so it is repeated until the whole header
                // is gone.
                while(buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                long readTime = SystemClock.uptimeMillis();
                // A 1 MiB direct buffer; body bytes are counted and then cleared, not kept.
                ByteBuffer readBuffer = ByteBuffer.allocateDirect(1024*1024);
                int status = -1;
                // The outer loop repeats only through the continue below, while the end of the
                // headers has not yet arrived; once it has, the break at the bottom ends it after
                // one pass.
                while(true) {
                    int read = channel.read(readBuffer);
                    if (read != -1) {
                        ((Buffer) readBuffer).flip();
                        if (status == -1) {
                            // The status line begins with "HTTP/1.1 ", so bytes 9 to 11 hold the
                            // three digits: "HTTP/1.1 200 OK" yields 200.
                            status = (readBuffer.get(9) - '0')*100 + (readBuffer.get(10) - '0')*10 + (readBuffer.get(11) - '0')*1;
                            // we now have status code
                        }
                        // find the end of headers
                        try {
                            // Reads forward until CR LF CR LF; running past the limit throws,
                            // which means the headers are not complete yet.
                            while (!(readBuffer.get() == '\r' && readBuffer.get() == '\n' && readBuffer.get() == '\r' && readBuffer.get() == '\n')) {

                            }
                        } catch(BufferUnderflowException ex) {
                            ((Buffer) readBuffer).position(readBuffer.position() - 3);
                            // Backing up three bytes before compact keeps a terminator split
                            // across two reads matchable. The status is parsed only on the first
                            // read, so the dropped bytes are not needed again.
                            readBuffer.compact();

                            continue;
                        }
                        // Record # of bytes received
                        readBuffer.compact();

                        // compact leaves just the body bytes that came with the headers, so they
                        // count as received: a first read of 1000 bytes with 300 bytes of headers
                        // gives 700.
                        bytesReceived = readBuffer.position();
                    }
                    // The loop stops on any of these: the expected size is reached, the connection
                    // is lost or closed by the server, the task's time budget runs out, or no read
                    // has finished for 10 s.
                    while (bytesReceived < expectedSize
                            && channel.isConnected()
                            && SystemClock.uptimeMillis() - startTime < timeoutMs
                            && SystemClock.uptimeMillis() - readTime < 10000) {
                        read = channel.read(readBuffer);
                        if (read == -1) {
                            // The server closed the connection, so the next task opens a new one.
                            channel.close();
                            channel = null;
                            break;
                        }
                        if (read > 0) {
                            bytesReceived += read;
                        }
                        ((Buffer) readBuffer).clear();
                        // firstByteTime is set on the first body read after the headers, so body
                        // bytes that arrived with the headers lie before it. The sampler runs at
                        // minimum priority so it does not compete with this reader.
                        if (this.firstByteTime == 0) {
                            this.firstByteTime = SystemClock.uptimeMillis();
                            sampler.setPriority(Thread.MIN_PRIORITY);
                            sampler.start();
                        }
                        endTime = SystemClock.uptimeMillis();
                        if (this.firstByteTime != 0) {
                            // elapsedTime grows with each read; it sets where the next task of the
                            // chain starts on the timeline.
                            elapsedTime = endTime - firstByteTime;
                        }
                        readTime = SystemClock.uptimeMillis();
                        if (bytesReceived >= expectedSize) {
                            break;
                        }
                    }
                    // Ends the outer loop after the single pass of body reading.
                    break;
                }

            } catch (IOException e) {
                // Closing the channel from finishOrStartTask makes a blocked read throw an
                // AsynchronousCloseException, which is an IOException, so the task ends here and
                // its callback still runs.
                e.printStackTrace();
            }
            try {
                sampler.interrupt();
            } catch (Exception e) {
            }
            // Mbps for the log only; an elapsedTime of 0 makes this infinite or NaN.
            double speed = (double)bytesReceived/elapsedTime * 8 / 1000;
            Logger.error("GKGKGK", "Download task done: " + "Timeout: " + timeoutMs + ",  Start " + this.startTime + ", End: " + (this.startTime + elapsedTime) + ", Elapsed: " + elapsedTime + ", Bytes: " + bytesReceived + " Average: " + speed + "mbps");
            // finishTime switches getSpeed to its projected estimate.
            finishTime = SystemClock.uptimeMillis();
            callback.onResponse(this);
        }
    }

    /**
     * Merges the byte curves of a list of tasks into about 28 equal time segments: speeds and
     * times hold each segment's Mbps and end, sortedSpeeds the same speeds fastest first, smoothed
     * a running blended estimate, and finalSpeed the result.
     */
    static class SpeedStats {
        double finalSpeed;
        List<Long> times = new ArrayList<>();
        List<Double> speeds = new ArrayList<>();
        List<Double> sortedSpeeds = new ArrayList<>();
        List<Double> smoothed = new ArrayList<>();
        long totalBytes = 0;

        /**
         * includeElapsed measures over the tasks' actual timeline instead of timeRange; speedSplit
         * swaps the chronological steady window for the fastest segments and caps that value at
         * the average.
         */
        static SpeedStats calculate(List<TransferTask> tasks, long timeRange, boolean includeElapsed, boolean speedSplit) {
            SpeedStats stats= new SpeedStats();
            int numTasks = tasks.size();

            long duration = timeRange;
            // With includeElapsed the span is the latest task end on the timeline, at least 1 ms:
            // tasks ending at 9000 and 10500 give 10500.
            if (includeElapsed) {
                duration = 1;
                for (int i = 0; i < numTasks; ++i) {
                    duration = Math.max(duration, tasks.get(i).startTime + tasks.get(i).elapsedTime);
                }
            }

            // A span of 11000 ms gives 392 ms segments; the loop runs while the previous end is
            // within the span, so it makes 29 segments, the last ending at 11368.
            long granularity = duration / 28;

            // A span under 28 ms yields empty lists, finalSpeed 0 and totalBytes 0.
            if (granularity == 0) {
                return stats;
            }

            long endTime = 0;
            long beginTime = 0;
            double prevBytes = 0;
            double prevSpeed = 0;
            double average = 0;
            double bestSpeed = 10000000 * 1.0 ;
            int truncatedSegments = 0;
            while(endTime <= duration) {
                endTime += granularity;
                // The share of the covered time so far, a gradual blend from 0 to 1.
                double ratio = (double) endTime / duration;
                long totalBytes = 0;
                for (int i = 0; i < numTasks; ++i) {
                    totalBytes += tasks.get(i).bytesAt(endTime);
                }
                // Bytes per ms times 8 / 1000 is Mbps: 500,000 more bytes over 392 ms are about
                // 10.2.
                double speedSegment = (totalBytes - prevBytes) / (double)(endTime - beginTime) * 8.0 / 1000.0;
                average += speedSegment;
                stats.totalBytes = totalBytes;
                stats.times.add(endTime);
                stats.speeds.add(speedSegment);
                // The new speed is added and the list resorted fastest first on every segment, so
                // getPeakSpeed sees the segments so far.
                stats.sortedSpeeds.add(speedSegment);
                Collections.sort(stats.sortedSpeeds);
                Collections.reverse(stats.sortedSpeeds);
                double currentAverage = average / (stats.speeds.size() * 1.0);
                // -1 means fewer than four segments so far; the steady value enters only when it
                // beats the running average.
                double steadySpeed = !speedSplit ? stats.getSteadySpeed() : stats.getPeakSpeed();

                double newSpeed = currentAverage;

                if (steadySpeed != -1 && steadySpeed > currentAverage) {
                    // Example: ratio 0.5, steady 40 and average 20 give 30; as the covered share
                    // nears 1 the estimate approaches the steady value.
                    newSpeed = steadySpeed * ratio + (1 - ratio) * currentAverage;
                }

                stats.smoothed.add(newSpeed);
                if (includeElapsed) {
                    Logger.error("GKGKGK", "Segment: " + endTime + ", Bytes: " + totalBytes + ", Speed: " + speedSegment + ", Average: " + currentAverage + ", MST: " + steadySpeed + ", Final:" + newSpeed);
                }
                // Trailing zero segments are counted to be cut below, and a non-zero segment
                // resets the count; bestSpeed keeps the smallest non-zero segment speed, starting
                // from 10,000,000.
                if (speedSegment == 0) {
                    ++truncatedSegments;
                } else {
                    truncatedSegments = 0;
                    prevSpeed = speedSegment;
                    if (prevSpeed < bestSpeed) {
                        bestSpeed = prevSpeed;
                    }
                }

                prevBytes = totalBytes;
                beginTime = endTime;
            }
            // drop trailing segments without any traffic
            for(int i = 0; i < truncatedSegments; ++i) {
                // The zeros added nothing to average, so it needs no adjustment; in sortedSpeeds,
                // ordered fastest first, the zeros sit at the end.
                stats.speeds.remove(stats.speeds.size() - 1);
                stats.times.remove(stats.times.size() - 1);
                stats.smoothed.remove(stats.smoothed.size() - 1);
                stats.sortedSpeeds.remove(stats.sortedSpeeds.size() - 1);
            }
            // When the last non-zero segment was also the slowest one, it is dropped as well (from
            // the average too), but only if more than 10 segments remain.
            if (prevSpeed == bestSpeed && stats.speeds.size() > 10) {
                average -= stats.speeds.remove(stats.speeds.size() - 1);
                stats.sortedSpeeds.remove(stats.sortedSpeeds.size() - 1);
            }
            // With every segment removed this divides 0 by 0 and gives NaN, which progressTicker
            // reports as -1.
            average = average / (stats.speeds.size() * 1.0);
            double speed = !speedSplit ? stats.getSteadySpeed() : stats.getPeakSpeed();
            // In split mode the peak value is capped at the average.
            if (speed > average && speedSplit) {
                speed = average;
            }

            double ratio = 0;
            if (stats.times.size() > 0) {
                // The share of the covered time that the last kept segment reaches.
                ratio = (double) stats.times.get(stats.times.size() - 1) / duration;
            }
            if (includeElapsed) {
                // With includeElapsed the blend below gives the steady or peak value alone.
                ratio = 1.0;
            }

            // Blending applies when the steady value beats the average, or in split mode when a
            // positive peak is below it; NaN from getSteadySpeed fails both tests and leaves the
            // average. Example: ratio 0.8, speed 50 and average 30 give 46.
            if (speed != -1 && speed > average || speed > 0 && speed < average && speedSplit) {
                stats.finalSpeed = speed * ratio + (1.0 - ratio) * average;
            } else {
                stats.finalSpeed = average;
            }
            return stats;
        }

        /**
         * Averages the chronological segments from index 2 up to two thirds of the count less two,
         * skipping the first two segments and the tail. With 10 segments the end is ceil(8 × 2/3)
         * = 6, so indices 2 to 5 are averaged. With 4 segments no index qualifies and 0/0 gives
         * NaN.
         */
        double getSteadySpeed() {
            if (speeds.size() < 4) {
                return -1;
            }
            float endRatio = 0.6666667f;
            double steadyEndIndex = Math.ceil((speeds.size() - 2) * endRatio);
            double sum = 0;
            double count = 0;

            for (int i = 2; i < steadyEndIndex; ++i) {
                sum += speeds.get(i);
                count += 1;
            }

            return sum / count;
        }

        /**
         * Same window on the speeds sorted fastest first, but count starts at 2, so the sum of k
         * values is divided by k + 2: with 10 segments the 3rd to 6th fastest are summed and
         * divided by 6. With 4 segments nothing is summed and the result is 0.
         */
        double getPeakSpeed() {
            if (sortedSpeeds.size() < 4) {
                return -1;
            }
            float endRatio = 0.6666667f;

            double sum = 0;
            double count = 2;
            double steadyEndIndex = Math.ceil((sortedSpeeds.size() - 2) * endRatio);
            for (int i = 2; i < steadyEndIndex; ++i) {
                sum += sortedSpeeds.get(i);
                count += 1;
            }

            return (sum) / count;
        }
    }

    /**
     * Per-server state for ranking and for the test: ping timestamps, the download and upload task
     * lists the stats are computed from, the phase windows and the resulting speeds.
     */
    public static class Server {
        public String name;
        public String host;
        public boolean https;
        public ArrayList<String> otherHosts = new ArrayList<>();

        public HashMap<String, JSONObject> hostStats = new HashMap<>();

        /**
         * Timestamps taken from PONG replies; differences between consecutive ones are the ping
         * figures. It is set to null when the server's HELLO contains " 2.4 ", which shuts the
         * server out of ranking.
         */
        List<Long> pingTimes = new ArrayList<>();
        WebSocket socket;
        OkHttpClient client;

        /**
         * testStart/testEnd bound the download phase and uploadStart/uploadEnd the upload phase;
         * testEnd and uploadEnd move to the actual stop time when a phase ends.
         */
        long testStart;
        long uploadStart;
        long testEnd;
        long uploadEnd;
        boolean downloadDone;
        boolean uploadDone;

        long downloadBytes;
        long uploadBytes;

        /**
         * Copy-on-write so the progress ticker and the stats can iterate while task callbacks add
         * to them.
         */
        List<TransferTask> downloadTasks = new CopyOnWriteArrayList<>();
        List<TransferTask> uploadTasks = new CopyOnWriteArrayList<>();

        int connectionCount = 0;
        int threadCount = 0;
        int uploadCount = 0;
        public double downloadMbps = -1;
        public double uploadMbps = -1;
        List<Double> downloadSmoothed = new ArrayList<>();
        List<Double> uploadSmoothed = new ArrayList<>();

        List<Double> downloadSpeeds = new ArrayList<>();
        List<Double> uploadSpeeds = new ArrayList<>();
        int initialThreads = 0;
        int totalThreads = 0;
        long latency = -1;

        /**
         * Interim calls use testEnd - testStart as the span; the final call passes includeElapsed.
         * It also copies the static connection counters onto this server.
         */
        void computeDownloadSpeed(boolean includeElapsed) {
            SpeedStats stats = SpeedStats.calculate(downloadTasks, testEnd - testStart, includeElapsed, false);
            downloadMbps = stats.finalSpeed;
            downloadSmoothed = stats.smoothed;
            downloadSpeeds = stats.speeds;
            downloadBytes = stats.totalBytes;
            initialThreads = SpeedTester.initialThreads;
            totalThreads = SpeedTester.connectionIndex;
        }

        void computeUploadSpeed(boolean includeElapsed, boolean speedSplit) {
            SpeedStats stats = SpeedStats.calculate(uploadTasks, uploadEnd - uploadStart, includeElapsed, speedSplit);
            uploadMbps = stats.finalSpeed;
            uploadSmoothed = stats.smoothed;
            uploadSpeeds = stats.speeds;
            uploadBytes = stats.totalBytes;
        }

        /**
         * The differences telescope to (last - first) / (n - 1): timestamps 100, 130, 170 give 35.
         * A null list or fewer than two timestamps give Integer.MAX_VALUE.
         */
        synchronized long getAveragePing() {
            if (pingTimes == null || pingTimes.size() <= 1) {
                return Integer.MAX_VALUE;
            }
            long total = 0;
            int n = pingTimes.size();
            for(int i = 1; i < n; ++i) {
                total += (pingTimes.get(i) - pingTimes.get(i - 1));
            }
            return total / (n - 1);
        }

        /**
         * Share of the download window elapsed; it passes 1 after testEnd, and download callbacks
         * stop opening connections from 0.9 on.
         */
        public float getProgress() {
            return (SystemClock.uptimeMillis() - testStart) / (float)(testEnd - testStart);
        }

        /**
         * -1 means no HTTP answer was recorded, reported as Integer.MAX_VALUE so such servers sort
         * after answered ones.
         */
        public long getLatency(){
            if(latency==-1){
                return Integer.MAX_VALUE;
            } else {
                return latency;
            }
        }

        /**
         * Smallest consecutive difference, or Integer.MAX_VALUE without two timestamps, which also
         * keeps a server out of the extra hosts in run().
         */
        synchronized long getMinPing() {
            if (pingTimes == null || pingTimes.size() <= 1) {
                return Integer.MAX_VALUE;
            }
            long min = Integer.MAX_VALUE;
            int n = pingTimes.size();
            for(int i = 1; i < n; ++i) {
                min = Math.min(min, pingTimes.get(i) - pingTimes.get(i - 1));
            }
            return min;
        }

        /**
         * Sorted ascending so the comparator can compare best, second best and so on; without data
         * it returns six Integer.MAX_VALUE entries.
         */
        synchronized List<Long> getPingDeltas() {
            ArrayList<Long> results = new ArrayList<>();

            if (pingTimes == null || pingTimes.size() <= 1) {
                for(int i = 0; i < 6; ++i) {
                    results.add(Long.valueOf(Integer.MAX_VALUE));
                }
                return results;

            }
            int n = pingTimes.size();
            for(int i = 1; i < n; ++i) {
                results.add(pingTimes.get(i) - pingTimes.get(i -1));
            }
            Collections.sort(results);
            return results;
        }

        boolean isConnected() {
            return this.client != null;
        }
        void cancelSocket() {
            if (this.socket != null) this.socket.cancel();
        }
        /**
         * Drives the ping exchange: a HELLO without " 2.4 " triggers the first PING, and each
         * PONG's second token is stored and echoed back in a new PING until six timestamps exist.
         * Every other case, including the sixth PONG, a HELLO with " 2.4 " and an unknown message,
         * cancels the socket, which ends the exchange.
         */
        void handleMessage(String message) {
            if (message.contains("PONG") && pingTimes != null) {
                String[] tokens = message.split(" ");
                // A PONG without a numeric second token throws here.
                long tokenTime = Long.parseLong(tokens[1].trim());
                pingTimes.add(tokenTime);
                if (pingTimes.size() < 6) {
                    if (socket != null) socket.send("PING " + tokens[1]);
                    return;
                }
            } else if (message.contains("HELLO")) {
                if (!message.contains(" 2.4 ")) {
                    if (socket != null) socket.send("PING ");
                    return;
                } else {
                    pingTimes.clear();
                    pingTimes = null;
                }
            }

            if (socket != null) socket.cancel();
        }

        public void setLatency(long latency) {
            this.latency = latency;
        }

        /**
         * Closing and failure clear socket and client, which makes isConnected false;
         * rankServersByWebSocket polls that to learn the exchange is over.
         */
        private final class PingSocketListener extends WebSocketListener {


            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.cancel();
                socket = null;
                client = null;
                Log.d("SPEED_TEST", "onClosing "+ reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                Log.d("SPEED_TEST", "onFailure called");
                webSocket.cancel();
                socket = null;
                client = null;

            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d("SPEED_TEST", "onMessage called " + text);
                handleMessage(text);

            }

            @Override
            public void onMessage(WebSocket  webSocket, ByteString bytes) {
                Log.d("SPEED_TEST", "onMessage byte called " + bytes.toString());
                synchronized (Server.this) {
                    String message = new String(bytes.toByteArray(), Charset.forName("UTF-8"));
                    handleMessage(message);
                }
            }

            /**
             * The server is greeted with HI; its HELLO reply starts the PING cycle in
             * handleMessage.
             */
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                Log.d("SPEED_TEST", "onOpen called");
                socket = webSocket;
                socket.send("HI");
            }

            /**
             * A read timeout of 0 turns off OkHttp's read timeout, so the socket waits for replies
             * until it is cancelled. The dispatcher's executor is shut down right after the one
             * call is queued, as this client makes no other calls.
             */
            public void startConnection() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .readTimeout(0L, TimeUnit.MILLISECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url("ws://" + host + "/ws")
                        .build();

                // client stays non-null until the listener's close or failure callback clears it.
                // The ranking loop uses that to wait, so it is set before the call can fail.
                Server.this.client = client; // set a reference to the client so isConnected returns true
                client.newWebSocket(request, this);

                client.dispatcher().executorService().shutdown();
            }



        }

        void connect() {
            new PingSocketListener().startConnection();

        }

        @Override
        public String toString() {
            return host +", " + getAveragePing() + "ms, " + downloadMbps + "mbps down / " + uploadMbps  +"mbps up" +"Total initial Thread: " + initialThreads
                + "Total thread: "+ totalThreads;
        }
    }

    private GarnoLixCallback<Server> serverCallback;
    private GarnoLixCallback<Void> completionCallback;
    private GarnoLixCallback<Pair<Double, Double>> progressCallback;

    /**
     * Overall budget in ms from run()'s first start; isTimedOut compares against it, and both
     * phase windows are cut from what remains.
     */
    private int timeLimit;
    private List<Server> servers;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the tester;
     * progressTicker runs there.
     */
    private Handler handler;
    private String sessionId;
    private long startTime;
    private final Context context;
    private List<Server> initialServers;
    /**
     * initialThreads is how many download connections open at first, maxThreads caps the adaptive
     * target, and threadCount is the number of upload chains, lowered after a slow download.
     */
    private static int initialThreads = 4;
    private static int maxThreads = 24;
    private static int threadCount = 0;
    /**
     * Mirror of connectionsOpened, copied into Server.totalThreads.
     */
    private static int connectionIndex = 0;
    /**
     * Set when the final download speed is 5 Mbps or less; UploadTask.bytesAt then uses its
     * straight line.
     */
    private static boolean lowBandwidth = false;
    private RequestQueue requestQueue;
    /**
     * Selects HTTP latency ranking over WebSocket pings.
     */
    private boolean useHttpPing = false;

    /**
     * Connection counts scale with the CPU count, at least 4: with 8 CPUs initialThreads is 24,
     * maxThreads 64 and threadCount 8; with 2 CPUs they are 12, 32 and 4. new Handler() needs a
     * looper on the constructing thread.
     */
    public SpeedTester(Context context, int timeLimit, List<Server> initialServers, GarnoLixCallback<Server> serverCallback, GarnoLixCallback<Void> completionCallback, GarnoLixCallback<Pair<Double, Double>> progressCallback) {
        this.requestQueue = Volley.newRequestQueue(context);

        this.context = context;
        this.serverCallback = serverCallback;
        this.completionCallback = completionCallback;
        this.progressCallback = progressCallback;
        this.timeLimit = timeLimit;
        this.initialServers = initialServers;
        int cpus = getCpuCount();
        initialThreads = Math.max(4, cpus) * 3;
        maxThreads = Math.max(Math.max(4, cpus) * 8, initialThreads);
        this.sessionId = UUID.randomUUID().toString();
        threadCount = Math.max(4, cpus);
        lowBandwidth = false;
        handler=new Handler();
    }

    /**
     * Either ends the download phase or starts another download task. The decision is taken under
     * the tester's lock: it stops once the window has passed, the overall budget is spent or more
     * than 250 GB are counted, and does nothing after the test completes or the phase is done.
     */
    private void finishOrStartTask(Server server, DownloadTask task, boolean replaceDownload, boolean otherServers) {
        boolean stop = false;
        synchronized (this) {
            if (serverCallback == null || server.downloadDone) {
                return;
            }
            boolean time = SystemClock.uptimeMillis() > server.testEnd || isTimedOut();
            if (time || server.downloadBytes > 250_000_000_000L) {
                stop = true;
            }
        }
        if (stop) {
            server.downloadDone = true;
            server.testEnd = SystemClock.uptimeMillis();
            // Each channel is closed so that blocked reads end; tasks without a channel throw here
            // and are skipped.
            for(TransferTask transferTask: server.downloadTasks) {
                if (transferTask instanceof DownloadTask) {
                    try {
                        ((DownloadTask) transferTask).channel.close();
                    } catch (Exception e) {
                    }
                }
            }
            // The final download speed sets the upload plan: 5 Mbps or less gives one upload chain
            // and low-bandwidth mode, up to 50 gives four, and faster keeps the CPU-based count.
            server.computeDownloadSpeed(true);
            double speed = server.downloadMbps;
            if (speed <= 5) {
                lowBandwidth = true;
            }
            if (speed <= 5) {
                threadCount = 1;
            } else if (speed <= 50) {
                threadCount = 4;
            }
            SpeedTester.this.startUploads(server);
        } else {
            SpeedTester.this.startDownloadTask(server, task, replaceDownload, otherServers);
        }
    }

    /**
     * Opens the connections still missing up to initialThreads and schedules one more check just
     * after testEnd, which finds the window passed and ends the download phase even if no task
     * callback arrives.
     */
    private void startDownloadThreads(final long testDuration, final Server server, int alreadyOpened) {
        int threadsToOpen = initialThreads - alreadyOpened;
        for(int i = 0; i < threadsToOpen; ++i) {
            ++SpeedTester.this.connectionsOpened;
            SpeedTester.connectionIndex = SpeedTester.this.connectionsOpened;
            server.connectionCount++;
            finishOrStartTask(server, null, false, false);
        }
        // The delay ends 1 ms after testEnd, so when it fires the uptime check in
        // finishOrStartTask is already past the window.
        long delay = server.testEnd - SystemClock.uptimeMillis() + 1;
        new Handler(this.context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // startSpeedTest passes at least 11000, so this holds for its calls.
                if (testDuration > 0) {
                    Logger.error("SpeedTester", "Killing download... " + (server.testEnd - SystemClock.uptimeMillis()));
                    finishOrStartTask(server, null, false, false);
                }
            }
        }, delay);
    }

    /**
     * Returns early once completionCallback has been nulled, which happens at its own end. Final
     * speeds use the actual timeline, and a download of 5 Mbps or less makes the upload use the
     * peak window.
     */
    private synchronized void completeTest(Server server) {
        if (completionCallback == null) {
            return;
        }
        // server is null when run() timed out before any test started.
        if (server != null) {
            server.computeDownloadSpeed(true);
            if (server.downloadMbps <= 5) {
                server.computeUploadSpeed(true, true);
            } else {
                server.computeUploadSpeed(true, false);
            }
            serverCallback.onResponse(server);
            progressCallback.onResponse(new Pair<>(server.downloadMbps, server.uploadMbps));
        }
        completionCallback.onResponse(null);
        serverCallback = null;
        completionCallback = null;
        progressCallback = null;
        // The tested server is removed from the head so that the progress ticker stops reporting
        // it. A test that timed out before it had servers has none to remove.
        if (server != null) {
            servers.remove(0);
        }
        handler.removeCallbacks(progressTicker);
    }

    /**
     * Pings up to the first ten servers at once, waits up to 5 s for their ping sockets to close,
     * cancels any left, then sorts the list in place by smallest ping and breaks ties on the
     * sorted ping lists.
     */
    private List<Server> rankServersByWebSocket(List<Server> servers) {
        for (int i = 0, n = Math.min(servers.size(), 10); i < n; ++i) {
            servers.get(i).connect();
        }
        try {
            long startTime = SystemClock.uptimeMillis();

            // wait until every ping socket has closed, for at most 5 seconds
            while (SystemClock.uptimeMillis() - startTime < 5000) {

                Thread.sleep(100);

                boolean anyOpen = false;

                for (int i = 0, n = Math.min(servers.size(), 10); i < n; ++i) {
                    anyOpen = anyOpen || servers.get(i).isConnected();
                }

                if (!anyOpen) {
                    break;
                }
            }

        } catch (InterruptedException e) {
        }

        for (int i = 0, n = Math.min(servers.size(), 10); i < n; ++i) {
            servers.get(i).cancelSocket();
        }

        // Example: equal minimums of 20 with deltas [20, 25, 40] and [20, 30, 35] differ first at
        // 25 versus 30, so the first server ranks ahead. Servers past the tenth have no pings and
        // carry Integer.MAX_VALUE.
        Collections.sort(servers, new Comparator<Server>() {
            @Override
            public int compare(Server a, Server b) {
                long aTime = a.getMinPing();
                long bTime = b.getMinPing();
                Log.d("SPEED_TEST", "min server a " + a.host + " ms: " + aTime);
                Log.d("SPEED_TEST", "min server b " + b.host + " ms: " + bTime);
                if (aTime < bTime) {
                    return -1;
                } else if (bTime < aTime) {
                    return 1;
                }

                List<Long> aDeltas = a.getPingDeltas();
                List<Long> bDeltas = b.getPingDeltas();

                // Compares up to the shorter list; if all compared entries match, aTime and bTime
                // stay equal and the result is 0.
                int n = aDeltas.size() < bDeltas.size() ? aDeltas.size() : bDeltas.size();
                for (int i = 0; i < n; ++i) {
                    if (!aDeltas.get(i).equals(bDeltas.get(i))) {
                        aTime = aDeltas.get(i);
                        bTime = bDeltas.get(i);
                        break;
                    }
                }

                if (aTime < bTime) {
                    return -1;
                } else if (bTime < aTime) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return servers;
    }

    /**
     * Times a GET of /hello for each of the first ten servers in turn, waiting on requestQueue's
     * monitor until the success or error listener notifies. Failed hosts keep latency -1 and sort
     * after answered hosts.
     */
    private List<Server> rankServersByHttp(List<Server> servers) {
        for (int i = 0, n = Math.min(servers.size(), 10); i < n; ++i) {
            // Wall-clock time, taken before the request is built, so the figure runs until Volley
            // delivers the answer.
            final long startTime = System.currentTimeMillis();
            String url = "http://" + servers.get(i).host + "/hello";
            final int index = i;
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            servers.get(index).setLatency(System.currentTimeMillis() - startTime);
                            Log.d("SPEED_TEST", "Host: " + servers.get(index).host + " Time Elapsed: " + servers.get(index).getLatency());
                            synchronized (requestQueue){
                                requestQueue.notify();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    synchronized (requestQueue){
                        requestQueue.notify();
                    }
                }


            });
            // The request is queued while the lock is held, so its answer cannot notify before
            // this thread waits.
            synchronized (requestQueue){
                requestQueue.add(stringRequest);
                try {
                    requestQueue.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Collections.sort(servers, new Comparator<Server>() {
            @Override
            public int compare(Server a, Server b) {
                return (int) (a.getLatency() - b.getLatency());
            }

        });

        return servers;
    }

    private static InetAddress resolveHost(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /**
     * Takes the larger of availableProcessors (API 17 and later) and the number of
     * /sys/devices/system/cpu entries named cpu plus one digit; cpu0 to cpu7 give 8. If the
     * listing fails, including a null listing, it returns 2.
     */
    public static int getCpuCount() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = Runtime.getRuntime().availableProcessors();
        }
        try {
            File dir = new File("/sys/devices/system/cpu/");

            result = Math.max(dir.listFiles(pathname -> Pattern.matches("cpu[0-9]", pathname.getName())).length, result);
        } catch (Exception exception) {
            exception.printStackTrace();
            return 2;
        }

        return result;
    }

    /**
     * Requests the server list through Volley, whose listener runs on the main thread. It builds
     * Server entries from name, host and url, records each host's scheme in httpsByHost, then
     * notifies requestQueue to wake run(). A JSON error keeps the servers parsed so far, and a
     * failed request leaves servers unchanged.
     */
    private void fetchServerList() {
        String url = ServerSetting.url("https://beta.speedtest.net/api/js/servers?nocache=" + UUID.randomUUID().toString());
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LinkedList<Server> serverList= new LinkedList<Server>();
                        try {
                            JSONArray responseObj = new JSONArray(response);
                            for (int i = 0; i < responseObj.length(); i++) {
                                JSONObject jsonObject = responseObj.getJSONObject(i);
                                Server server= new Server();
                                server.name= jsonObject.getString("name");
                                server.host= jsonObject.getString("host");
                                server.https =  jsonObject.getString("url").contains("https:");
                                httpsByHost.put(server.host, server.https);
                                serverList.add(server);
                            }
                        } catch (JSONException e) {
                        }
                        servers=serverList;
                        synchronized (requestQueue){
                            requestQueue.notify();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (requestQueue){
                    requestQueue.notify();
                }

            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * startTime 0 means run() has not started, which does not count as timed out.
     */
    private boolean isTimedOut() {
        if (startTime == 0) {
            return false;
        }
        return SystemClock.uptimeMillis() - startTime > timeLimit;
    }

    /**
     * Each second, recomputes interim speeds of the head server and reports them, turning NaN into
     * -1. Before uploads start, the upload window is 0 ms, so SpeedStats gives 0. Errors such as
     * an empty or missing server list are swallowed and the tick is still rescheduled, until
     * completeTest removes it or progressCallback is null.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (progressCallback == null) {
                return;
            }
            try { 
                Server server = servers.get(0);
                server.computeDownloadSpeed(false);
                server.computeUploadSpeed(false, false);
                double down = Double.isNaN(server.downloadMbps) ? -1 : server.downloadMbps;
                double up = !Double.isNaN(server.uploadMbps) ? server.uploadMbps : -1;
                progressCallback.onResponse(new Pair<>(down, up));
            } catch (Exception e) {
            } finally {
                handler.postDelayed(progressTicker, 1000);
            }
        }
    };

    private void scheduleProgress() {
        handler.postDelayed(progressTicker, 1000);
    }

    /**
     * Hosts with their warm-up figures, largest first after the sort in startSpeedTest; hostShares
     * gives each host its fraction of connections and hostUsage how many it already has.
     */
    private List<HostSpeed> hostWeights = new ArrayList<>();
    HashMap<String, Float> hostShares = new HashMap<>();
    HashMap<String, Integer> hostUsage = new HashMap<>();

    /**
     * Shares come from a fixed table for one to four hosts in speed order: 1.0; 0.5 each; 0.35,
     * 0.35, 0.30; or 0.40, 0.35, 0.15, 0.10. With more hosts no share is set and pickNextHost
     * finds none. Usage starts at 1 per host for its warm-up connection.
     */
    private void computeHostShares(Server server){
        hostShares.clear();
        hostUsage.clear();
        int totalServersUsed = 0;
        for(int i = 0, n = hostWeights.size(); i < n; ++i) totalServersUsed++;
        if(totalServersUsed==1){
            hostShares.put(hostWeights.get(0).getHost(), 1f);
        } else if(totalServersUsed==2){
            hostShares.put(hostWeights.get(0).getHost(), 0.5f);
            hostShares.put(hostWeights.get(1).getHost(), 0.5f);
        } else if(totalServersUsed==3){
            hostShares.put(hostWeights.get(0).getHost(), 0.35f);
            hostShares.put(hostWeights.get(1).getHost(), 0.35f);
            hostShares.put(hostWeights.get(2).getHost(), 0.30f);
        }else if(totalServersUsed==4){
            hostShares.put(hostWeights.get(0).getHost(), 0.40f);
            hostShares.put(hostWeights.get(1).getHost(), 0.35f);
            hostShares.put(hostWeights.get(2).getHost(), 0.15f);
            hostShares.put(hostWeights.get(3).getHost(), 0.1f);
        }
        for(int i = 0, n = hostWeights.size(); i < n; ++i){
            hostUsage.put(hostWeights.get(i).getHost(), 1);
        }

    }


    /**
     * Download connections opened in this test; it drives the warm-up host rotation, the
     * per-connection body size and the adaptive connection target.
     */
    private volatile int connectionsOpened = 0;

    /**
     * Scheme per host, filled only from a fetched server list; startDownloadTask prefers it over
     * the server's own flag.
     */
    private HashMap<String, Boolean> httpsByHost = new HashMap<>();

    /**
     * Walks hosts fastest first and returns the first whose quota, share × estimated connections,
     * is above its usage, counting the pick. The faster half rounds quotas up and the rest down:
     * with shares 0.40, 0.35, 0.15, 0.10 and 24 connections the quotas are 10, 9, 3 and 2. Returns
     * null when every quota is met, so the caller falls back to the server's own host.
     */
    private String pickNextHost(int estimatedTotalConnections) {
        int i = 0;
        for(HostSpeed weight: hostWeights) {
            if(!hostShares.containsKey(weight.getHost())){
                continue;
            }
            if(!hostUsage.containsKey(weight.getHost())){
                continue;
            }
            ++i;
            if(i<=hostWeights.size()/2){
                if((int) Math.ceil(hostShares.get(weight.getHost()) * estimatedTotalConnections) > hostUsage.get(weight.getHost())){
                    hostUsage.put(weight.getHost(), hostUsage.get(weight.getHost())+1);
                    return weight.getHost();
                }
            } else {
                if((int) Math.floor(hostShares.get(weight.getHost()) * estimatedTotalConnections) > hostUsage.get(weight.getHost())){
                    hostUsage.put(weight.getHost(), hostUsage.get(weight.getHost())+1);
                    return weight.getHost();
                }
            }
        }
        return null;
    }

    /**
     * The download window is half the remaining budget, at least 11000 ms: a 30000 ms limit with
     * 2000 ms spent gives 14000. With extra hosts, one warm-up connection goes to each host; after
     * 500 ms their figures rank the hosts and set their shares, and the rest of the initial
     * connections open. With one host, all initial connections open at once.
     */
    private void startSpeedTest(Server server) {
        if (serverCallback == null) {
            return;
        }
        final long timeNow = SystemClock.uptimeMillis();
        final long testDurationOverall = timeNow - startTime;

        final long testDuration = Math.max((timeLimit - testDurationOverall) / 2, 11000);
        server.testStart = timeNow;
        server.testEnd = timeNow + testDuration;
        int usableHostsCount = server.otherHosts == null ? 1 : 1 + server.otherHosts.size();
        if (usableHostsCount > 1) {
            // While warmingUp is set, finished download tasks are not replaced, so the warm-up
            // figures come from one connection per host.
            warmingUp =true;
            for(int i = 0; i < usableHostsCount; ++i) {
                ++connectionsOpened;
                connectionIndex = connectionsOpened;
                server.connectionCount++;
                finishOrStartTask(server, null, false, true);
            }
            final int alreadyCreated = usableHostsCount;
            new android.os.Handler(this.context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (SpeedTester.this) {
                        for(TransferTask transferTask: server.downloadTasks) {
                            // Each warm-up task's getSpeed figure is its bytes so far, or its rate
                            // projected to now if it has already finished.
                            HostSpeed hostSpeed= new HostSpeed(((DownloadTask)transferTask).getHost(),((DownloadTask)transferTask).getSpeed());
                            hostWeights.add(hostSpeed);

                        }
                    }
                    Collections.sort(hostWeights, new Comparator<HostSpeed>() {
                        @Override
                        public int compare(HostSpeed a, HostSpeed b) {
                            return (int) (b.getSpeed() - a.getSpeed());
                        }
                    });
                    computeHostShares(server);
                    warmingUp =false;
                    startDownloadThreads(testDuration, server, alreadyCreated);
                }

            }, 500);
        } else {
            startDownloadThreads(testDuration, server, 0);
        }
    }

    private volatile Boolean warmingUp =false;

    /**
     * The upload window is the remaining budget, at most 11000 ms, and may be zero or negative
     * when time is spent, in which case the first check completes the test. threadCount chains
     * start on background threads, and a deferred check at 6000 ms plus any window beyond 5000 ms
     * closes the phase: an 11000 ms window is checked at 12000 ms.
     */
    private void startUploads(Server server) {
        if (serverCallback == null) {
            return;
        }
        final long timeNow = SystemClock.uptimeMillis();
        final long testDurationOverall = timeNow - startTime;

        final long testDuration = Math.min(timeLimit - testDurationOverall, 11000);

        server.uploadStart = timeNow;
        server.uploadEnd = server.uploadStart + testDuration;
        for(int i = 0; i < threadCount; ++i) {
            server.threadCount++;
            new SafeThread() {
                @Override
                public void run() {
                    checkUploadProgress(server, 25_000_000, null);
                }
            }.start();
        }
        long delay = 6000;
        if (testDuration > 0) {
            long d = testDuration - 5000;
            if (d > 0) {
                delay += d;
            }
        }
        new android.os.Handler(this.context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (testDuration > 0) {
                    checkUploadProgress(server, 25_000_000, null);
                }
            }
        }, delay);
    }

    /**
     * Under the lock it ends the phase when the window or the budget is exhausted or more than 250
     * GB are counted: each upload task is finished so its curve is fixed, then completeTest runs.
     * Otherwise a new upload task starts outside the lock, continuing prev's chain.
     */
    private void checkUploadProgress(Server server, long contentLength, UploadTask prev) {
        synchronized (SpeedTester.this) {
            if (completionCallback == null) {
                return;
            }
            if (server.uploadDone) {
                return;
            }
            boolean timedOut = SystemClock.uptimeMillis() > server.uploadEnd || isTimedOut();
            long uploadedBytes = 0;
            for (TransferTask transferTask : server.uploadTasks) {
                uploadedBytes += ((UploadTask)transferTask).getUploadedBytes();
            }
            if (timedOut || uploadedBytes > 250_000_000_000L) {
                for (TransferTask transferTask : server.uploadTasks) {
                    ((UploadTask)transferTask).finish();
                }
                server.uploadDone = true;
                server.uploadEnd = SystemClock.uptimeMillis();
                completeTest(server);
                return;
            }
        }
        startUploadTask(server, contentLength, prev);
    }

    /**
     * The body size aims at about ten seconds of the measured rate per connection, between 25 MB
     * and 250 MB: 800 Mbps over 10 connections gives 100,000,000 bytes. Before any measurement
     * downloadMbps is -1, which truncates to 0 and gives 25,000,000.
     */
    private void startDownloadTask(Server server, DownloadTask prevTask, boolean reuseChannel, boolean forceMultiHost) {
        long contentLength = 250_000_000;
        contentLength = Math.min(contentLength, Math.max(25_000_000, ((long)server.downloadMbps / 8) * 1000 * 1000 * 10/ connectionsOpened));
        String host = server.host;
        synchronized (SpeedTester.this) {
            // Reuse keeps the previous task's host along with its channel; warm-up rotates through
            // the hosts; otherwise pickNextHost decides, with the larger of connectionsOpened and
            // initialThreads as the estimate.
            if (reuseChannel) {
                if (prevTask != null) {
                    host = prevTask.host;
                }
            } else {
                if (forceMultiHost) {
                    int modValue = server.otherHosts.size() + 1;
                    // Rotation index: with three other hosts, connections 1 to 4 get indexes 0 to
                    // 3, where 0 is the server's own host.
                    int hostIndex = (connectionsOpened - 1) % modValue;
                    if (hostIndex > 0 && hostIndex <= server.otherHosts.size()) {
                        host = server.otherHosts.get(hostIndex - 1);
                    }
                } else {
                    String other = null;
                    if (connectionsOpened > initialThreads) {
                        other = pickNextHost(connectionsOpened);
                    } else {
                        other = pickNextHost(initialThreads);
                    }
                    if (other != null) {
                        host = other;
                    }
                }
            }
        }

        // The fetched list decides when it knows the host; otherwise https is off only for a
        // non-https server from a supplied list.
        boolean https = true;
        if (httpsByHost != null && httpsByHost.containsKey(host)) {
            https = httpsByHost.get(host);
        } else if (!this.initialServers.isEmpty() && !server.https) {
            https = false;
        }
        final String url = "http" + (https ? "s" : "") + "://" + host + "/download?nocache=" + UUID.randomUUID().toString() + "&size=" + contentLength + "&guid=" + this.sessionId;
        DownloadTask task = new DownloadTask(url, contentLength, context);
        task.setPriority(MAX_PRIORITY);
        task.setHost(host);

        if(prevTask!=null && reuseChannel){
            task.channel=prevTask.channel;
        }

        // The timeout runs to 500 ms before testEnd; when that leaves under 500 ms, no task starts
        // and this chain ends.
        task.timeoutMs = server.testEnd - SystemClock.uptimeMillis() - 500;
        if (task.timeoutMs < 500) {
            return;
        }
        // Chained offsets put each chain's tasks end to end on its timeline; a new connection
        // opened from a finished task also takes that task's end as its start.
        if (prevTask == null) {
            task.startTime = 0;
        } else {
            task.startTime = prevTask.startTime + prevTask.elapsedTime;
        }
        server.downloadTasks.add(task);
        task.startDownload(new GarnoLixCallback<DownloadTask>() {
            @Override
            public void onResponse(DownloadTask downloadTask) {
                // Callbacks after the phase ends or during warm-up start nothing.
                if (!server.downloadDone) {
                    if (warmingUp) {
                        return;
                    }
                    server.computeDownloadSpeed(false);
                    double speed = server.downloadMbps;
                    // The target is about one connection per 6 Mbps, between 4 and maxThreads: 120
                    // Mbps gives 20.
                    long threads = Math.max(4, Math.min(maxThreads, Math.round(speed / 6)));
                    long opened = 0;
                    synchronized (SpeedTester.this) {
                        // open at most two extra connections per finished task
                        while (connectionsOpened < threads && server.getProgress() < 0.9) {
                            ++connectionsOpened;
                            server.connectionCount++;
                            connectionIndex = connectionsOpened;
                            finishOrStartTask(server, task, false, false);
                            ++opened;
                            if (opened >= 2) {
                                break;
                            }
                        }
                        // The finished task is then replaced on its own channel, or on a new
                        // connection if the server closed it.
                        finishOrStartTask(server, task, true, false);
                    }
                }
            }
        });
    }

    /**
     * Builds a POST task for the server's /upload path and starts it unless under 1000 ms of the
     * window remain, which ends this chain. Its completion updates the interim stats and loops
     * back through checkUploadProgress with itself as the previous task.
     */
    private void startUploadTask(Server server, long contentLength, UploadTask prevTask) {
        boolean httpUpload = (initialServers.isEmpty() || server.https);
        final String urlPrefix = "http" + (httpUpload ? "s" : "") + "://" + server.host + "/upload?nocache=";
        String url = urlPrefix + UUID.randomUUID().toString();
        if (server.uploadEnd - SystemClock.uptimeMillis() < 1000) {
            return;
        }
        UploadTask task = new UploadTask(url, contentLength, this.context);
        task.averagePing = server.getAveragePing();
        if (prevTask == null) {
            task.startTime = 0;
        } else {
            task.startTime = prevTask.startTime + prevTask.elapsedTime;
        }
        server.uploadTasks.add(task);
        task.startUpload(new GarnoLixCallback<UploadTask>() {
            @Override
            public void onResponse(UploadTask uploadTask) {
                if (server.uploadDone) {
                    return;
                }
                server.computeUploadSpeed(false, false);
                server.uploadCount++;
                checkUploadProgress(server, 25_000_000, task);
            }
        });
    }

    /**
     * Sets the overall clock once, so retries through recursion keep it, and ends with
     * completeTest(null) when the budget is gone. Servers come from the supplied list or from a
     * fetch this thread waits for; an empty result sleeps 1 s and retries. After ranking, the head
     * server collects up to three other pinged hosts, the progress ticker starts and the test
     * continues on the main looper.
     */
    @Override
    public void run() {
        if (startTime == 0) {
            startTime = SystemClock.uptimeMillis();
        }

        if (isTimedOut()) {
            completeTest(null);
            return;
        }

        if(initialServers.size()>0){
            servers=initialServers;
        } else {
            //if the servers were not provided
            try {
                // The request is queued while the lock is held, so its answer cannot notify
                // before this thread waits.
                synchronized (requestQueue){
                    fetchServerList();
                    requestQueue.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each retry calls run() again on this thread, so the stack grows until a fetch
            // succeeds or isTimedOut ends it.
            if(servers==null || servers.size()==0){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.run();
                return;
            }
        }

        Log.d("SPEED_TEST", "List before getting best server: " + servers.toString());
        servers=useHttpPing?rankServersByHttp(servers): rankServersByWebSocket(servers);
        Log.d("SPEED_TEST", "List after getting best server: " + servers.toString());


        Log.d("SPEED_TEST", "Selected host is: " + servers.get(0).host );
        // servers are ranked, pick the top one
        if (servers.size() > 0) {
            int connectionsAdded = 1;

            // we want to see if we have other servers we can also test against
            for(int i = 1; i < servers.size(); ++i) {
                Server otherServer = servers.get(i);
                // Only hosts with at least two ping timestamps qualify as extra hosts.
                if (otherServer.getMinPing() != Integer.MAX_VALUE) {
                    servers.get(0).otherHosts.add(otherServer.host);
                    try {
                        JSONObject hostDetail = new JSONObject();
                        hostDetail.put("averagePing", otherServer.getAveragePing());
                        hostDetail.put("minPing", otherServer.getMinPing());
                        if (httpsByHost != null && httpsByHost.containsKey(otherServer.host)) {
                            hostDetail.put("isHttps", httpsByHost.get(otherServer.host));
                        } else {
                            hostDetail.put("isHttps", otherServer.https);
                        }
                        servers.get(0).hostStats.put(otherServer.host, hostDetail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ++connectionsAdded;
                }
                // restrict the number of concurrently connected hosts to 4
                if (connectionsAdded == 4) {
                    break;
                }
            }

            scheduleProgress();

            // startSpeedTest and what it schedules through Handlers run on the main looper from
            // here on.
            new android.os.Handler(this.context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startSpeedTest(servers.get(0));
                }
            });
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.run();
        }
    }

    /**
     * On API 21 and later, returns an unconnected socket from the first connected or connecting
     * Wi-Fi network, so its traffic goes over Wi-Fi even when another network is the default;
     * otherwise a plain socket on the default network.
     */
    @SuppressLint("MissingPermission")
    public static Socket createBoundSocket(Context context) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            Network wifiNetwork = null;
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && networkInfo.isConnectedOrConnecting()) {
                    wifiNetwork = network;
                    break;
                }
            }
            if (wifiNetwork != null) {
                // bind our socket to a wifi network if we see one available
                return wifiNetwork.getSocketFactory().createSocket();
            }
        }
        return new Socket();
    }
}
