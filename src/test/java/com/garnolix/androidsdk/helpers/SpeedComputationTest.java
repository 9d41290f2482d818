package com.garnolix.androidsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.garnolix.androidsdk.GarnoLixCallback;

import com.garnolix.speedtest.OnProgressHandler;
import com.garnolix.speedtest.SpeedTest;
import com.garnolix.speedtest.internal.DownloadTest;
import com.garnolix.speedtest.internal.TransferTask;
import com.garnolix.stubs.BackendStandIn;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the speed tests' results rest on: SpeedTester's Mbps from bytes over time and its
 * ranking of servers by ping, and SpeedTest's rate and server selection against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedComputationTest {

    /** A SpeedTester transfer that moves bytesPerMs from slowUntil on, and a tenth of that before. */
    private static SpeedTester.TransferTask transfer(long start, long elapsed, long bytesPerMs, long slowUntil) {
        SpeedTester.TransferTask task = new SpeedTester.TransferTask() {
            @Override
            double bytesAt(long t) {
                long own = Math.max(0, Math.min(t, startTime + elapsedTime) - startTime);
                long slow = Math.min(own, slowUntil);
                return slow * bytesPerMs / 10 + (own - slow) * bytesPerMs;
            }
        };
        task.startTime = start;
        task.elapsedTime = elapsed;
        return task;
    }

    @Test
    public void mbpsFromBytesOverTime() {
        // 5,000 bytes/ms on one connection plus a chain of two tasks on another: 10,000 bytes/ms
        // = 80 Mbps, whatever the number of tasks that moved the bytes
        List<SpeedTester.TransferTask> even = Arrays.asList(transfer(0, 2800, 5000, 0), transfer(0, 1400, 5000, 0), transfer(1400, 1400, 5000, 0));
        assertEquals(80, SpeedTester.SpeedStats.calculate(even, 0, true, false).finalSpeed, 0.01);

        // A slow start (3 of 28 segments at a tenth) is discounted: the final rate is the
        // steady window's (segments 2..17), above the plain average
        SpeedTester.SpeedStats rampUp = SpeedTester.SpeedStats.calculate(Collections.singletonList(transfer(0, 2800, 10000, 300)), 0, true, false);
        assertEquals((8 + 15 * 80) / 16.0, rampUp.finalSpeed, 0.01);
        assertEquals(28, rampUp.speeds.size());

        // SpeedTest's download rate is the same bytes × 8 / ms / 1000 over the time so far
        DownloadTest download = new DownloadTest(RuntimeEnvironment.getApplication(), "127.0.0.1:1", new ArrayList<>(), new HashMap<>());
        download.endTime = (download.startTime = System.currentTimeMillis() - 2000) + 15000;
        download.tasks.add(new TransferTask() {
            @Override
            public long getOffset() {
                return 0;
            }

            @Override
            public long getBytesAt(long time) {
                return time * 10000;
            }

            @Override
            public long getDuration() {
                return 2000;
            }
        });
        download.updateSpeed();
        assertEquals(80, download.speed, 0.01);
    }

    @Test
    public void serversRankedByTheirSmallestPingGap() throws Exception {
        String closed = "127.0.0.1:" + closedPort();
        SpeedTester.Server slow = pinged(closed, 1000, 1030, 1060);
        SpeedTester.Server fast = pinged(closed, 2000, 2010, 2050);
        SpeedTester.Server fastest = pinged(closed, 3000, 3010, 3030);
        SpeedTester.Server old = pinged(closed);
        old.handleMessage("HELLO 2.4 2016-01-01");
        SpeedTester.Server silent = pinged(closed, 4000);
        assertEquals(Integer.MAX_VALUE, old.getMinPing());
        assertEquals(10, fast.getMinPing());

        // Equal smallest gaps are decided by the next gap; servers without two PONGs come last
        Context context = RuntimeEnvironment.getApplication();
        SpeedTester tester = new SpeedTester(context, 30000, new ArrayList<>(), null, null, null);
        Method rank = SpeedTester.class.getDeclaredMethod("rankServersByWebSocket", List.class);
        rank.setAccessible(true);
        List<SpeedTester.Server> servers = new ArrayList<>(Arrays.asList(old, slow, silent, fast, fastest));
        // the ranking pings each server first; none answers, so it ends as soon as all have failed
        FutureTask<Object> ranking = new FutureTask<>(() -> rank.invoke(tester, servers));
        new Thread(ranking).start();
        ranking.get(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(fastest, fast, slow), servers.subList(0, 3));
    }

    @Test
    public void speedTestSelectsTheServerThatAnswersPings() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String dead = "127.0.0.1:" + closedPort();
        String live = backend.getSpeedTest().getHost();
        SpeedTest speedTest = new SpeedTest(RuntimeEnvironment.getApplication(), Arrays.asList(dead, live), new HashMap<>());
        CountDownLatch downloading = new CountDownLatch(1);
        speedTest.addOnProgressHandler(new OnProgressHandler() {
            @Override
            public void onProgress(SpeedTest.State state, float progress, double ping, double download, double upload) {
                if (state == SpeedTest.State.MEASURING_DOWNLOAD_SPEED) downloading.countDown();
            }

            @Override
            public void onProgress(SpeedTest.State state, float progress, double speed, SpeedTest.TestType type) {
            }
        });
        try {
            speedTest.start(false);
            assertTrue("the ping phase ended", downloading.await(10, TimeUnit.SECONDS));
            assertEquals(live, speedTest.getSelectedServer());
            assertEquals(1, speedTest.getServersInfo().length());
            assertTrue(backend.getSpeedTest().getPings() >= 2);
            // the smallest gap between the stand-in's PONG times, in seconds
            assertTrue(String.valueOf(speedTest.getPingTime()), speedTest.getPingTime() >= 0 && speedTest.getPingTime() < 1);
            assertEquals(0, backend.getSpeedTest().getServerListRequests());
        } finally {
            speedTest.cancel();
            backend.stop();
        }
    }

    @Test
    public void testWhoseTimeRanOutBeforeAnyServerListCompletes() throws Exception {
        List<String> completed = new ArrayList<>();
        SpeedTester tester = new SpeedTester(RuntimeEnvironment.getApplication(), 30000, new ArrayList<>(), null, new GarnoLixCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                completed.add("complete");
            }
        }, null);
        // the retries for the server list have used up the 30 s
        Field startTime = SpeedTester.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(tester, SystemClock.uptimeMillis() - 31000);
        tester.run();
        assertEquals("[complete]", completed.toString());
    }

    @Test
    public void lowBandwidthUploadCountsNothingBeforeItsFirstByte() throws Exception {
        Field lowBandwidth = SpeedTester.class.getDeclaredField("lowBandwidth");
        lowBandwidth.setAccessible(true);
        lowBandwidth.setBoolean(null, true);
        try {
            SpeedTester.UploadTask task = new SpeedTester.UploadTask("http://127.0.0.1:1/upload", 25_000_000, RuntimeEnvironment.getApplication());
            task.startTime = 1000;
            assertEquals(0, task.bytesAt(1500), 0);
        } finally {
            lowBandwidth.setBoolean(null, false);
        }
    }

    @Test
    public void downloadEndsWhenTheServerClosesBeforeTheExpectedSize() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            SpeedTester.DownloadTask task = new SpeedTester.DownloadTask("http://127.0.0.1:" + server.getLocalPort() + "/download?size=100000", 100000, RuntimeEnvironment.getApplication());
            CountDownLatch done = new CountDownLatch(1);
            task.startDownload(new GarnoLixCallback<SpeedTester.DownloadTask>() {
                @Override
                public void onResponse(SpeedTester.DownloadTask response) {
                    done.countDown();
                }
            });
            // the server sends a tenth of the body, then closes the connection
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                out.write(new byte[10000]);
                out.flush();
                Thread.sleep(200);
            }
            assertTrue("the task ended", done.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void speedTestStartsAgainAfterItWasCancelled() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        SpeedTest speedTest = new SpeedTest(RuntimeEnvironment.getApplication(), Collections.singletonList(backend.getSpeedTest().getHost()), new HashMap<>());
        CountDownLatch[] downloading = {new CountDownLatch(1)};
        speedTest.addOnProgressHandler(new OnProgressHandler() {
            @Override
            public void onProgress(SpeedTest.State state, float progress, double ping, double download, double upload) {
                if (state == SpeedTest.State.MEASURING_DOWNLOAD_SPEED) downloading[0].countDown();
            }

            @Override
            public void onProgress(SpeedTest.State state, float progress, double speed, SpeedTest.TestType type) {
            }
        });
        try {
            speedTest.start(false);
            assertTrue("the first test measures", downloading[0].await(10, TimeUnit.SECONDS));
            speedTest.cancel();
            downloading[0] = new CountDownLatch(1);
            speedTest.start(false);
            assertTrue("the second test measures", downloading[0].await(10, TimeUnit.SECONDS));
        } finally {
            speedTest.cancel();
            backend.stop();
        }
    }

    private static SpeedTester.Server pinged(String host, long... pongs) {
        SpeedTester.Server server = new SpeedTester.Server();
        server.host = host;
        server.handleMessage("HELLO 2.9 (2.9.0) 2024-01-01");
        for (long pong : pongs) server.handleMessage("PONG " + pong);
        return server;
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
