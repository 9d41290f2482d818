/*
 * Runs a download test and then an upload test, streams progress to the realtime client and
 * reports a final JSON summary. performWork builds a SpeedTest, using the configured custom
 * servers if any have a host, and registers progressHandler and completeHandler. When the download
 * completes, completeHandler copies its measurements and drops that instance. After a 500 ms delay
 * on the main thread it starts the upload test on a new SpeedTest, seeded with those measurements.
 * When the upload completes it calls finishTest, which detaches the handlers, records lastResult,
 * reports buildResultJson and finishes the task. speedTest is shared by all these handlers and is
 * null between the two phases and after cancellation.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.SpeedTester;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;
import com.garnolix.speedtest.OnCompleteHandler;
import com.garnolix.speedtest.OnProgressHandler;
import com.garnolix.speedtest.SpeedTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestTask extends ReportingLeafTask {
    private SpeedTest speedTest;
    private ScanConfig config;

    /**
     * Each speed stays at -1 until its phase reports a value, and progress reports and the summary
     * carry -1 until then.
     */
    private volatile double downloadMbps = -1;
    private volatile double uploadMbps = -1;
    /**
     * Set by finishTest as (download, upload). It stays null until a test reaches finishTest with
     * a live instance.
     */
    private Pair<Double, Double> lastResult;

    public SpeedTestTask(Context application, RealtimeClient client, ScanConfig config) {
        super(application, client, "SpeedtestTask");
        this.config = config;
    }

    /**
     * Called from finishTest before the instance is released. It returns an empty object when
     * there is no instance or when any put throws, so a partial summary is never sent.
     */
    private JSONObject buildResultJson() {
        if (speedTest == null) {
            return new JSONObject();
        }
        JSONObject o = new JSONObject();
        try {
            o.put("ping", speedTest.getPingTime());
            o.put("down", downloadMbps);
            o.put("up", uploadMbps);
            o.put("server", speedTest.getSelectedServer());
            o.put("Total Download Thread", speedTest.getTotalDownloadThreadNumber());
            o.put("Total Upload Thread", speedTest.getTotalUploadThreadNumber());
            o.put("Download Start Time", speedTest.getDownloadStartTime());
            o.put("Download End Time", speedTest.getDownloadEndTime());
            o.put("Upload Start Time", speedTest.getUploadStartTime());
            o.put("Upload End Time", speedTest.getUploadEndTime());
            // Inverted flag: true when the server was not selected from the library's built-in
            // server list.
            o.put("Is Custom Server", !speedTest.isServerSelectedFromOoklaList());
            o.put("speed_test_framework_version", speedTest.getVersionName());
            JSONArray downloadArr = new JSONArray();
            JSONArray uploadArr = new JSONArray();
            JSONArray downloadRawArr = new JSONArray();
            JSONArray uploadRawArr = new JSONArray();
            for (Double d : speedTest.getDownloadGraphableSegments()) {
                downloadArr.put(d);
            }
            for (Double d : speedTest.getUploadGraphableSegments()) {
                uploadArr.put(d);
            }
            for (Double d : speedTest.getDownloadRawSegments()) {
                downloadRawArr.put(d);
            }
            for (Double d : speedTest.getUploadRawSegments()) {
                uploadRawArr.put(d);
            }
            o.put("downloadSegments", downloadArr);
            o.put("uploadSegments", uploadArr);
            o.put("downloadRawSegments", downloadRawArr);
            o.put("uploadRawSegments", uploadRawArr);
            // A null server list is sent as an empty string rather than being left out.
            o.put("serverList", speedTest.getServersInfo() == null ? "" : speedTest.getServersInfo());
        } catch (JSONException e) {
            CrashlyticsLog.logException(e);
            return new JSONObject();
        }
        return o;
    }

    private OnProgressHandler progressHandler = new OnProgressHandler() {

        @Override
        public void onProgress(SpeedTest.State type, float percent, double speed, SpeedTest.TestType testType) {
            // Abort the task if necessary
            if (isCancelled()) {
                finish(false);

                if (speedTest == null) {
                    return;
                }
                speedTest.cancel();
                speedTest = null;
                return;
            }

            // Only the speed of the phase being measured changes. Each progress report sends both
            // current values, for example (42.0, -1) during the download.
            if (type == SpeedTest.State.MEASURING_DOWNLOAD_SPEED) {
                downloadMbps = speed;
            }
            if (type == SpeedTest.State.MEASURING_UPLOAD_SPEED) {
                uploadMbps = speed;
            }

            getRealtimeClient().reportSpeedProgress(downloadMbps, uploadMbps);
        }

        @Override
        public void onProgress(SpeedTest.State state, float percent, double minSpeed, double maxSpeed, double avgSpeed) {

        }
    };

    private OnCompleteHandler completeHandler = new OnCompleteHandler() {
        @Override
        public void onComplete(double avgSpeed, SpeedTest.TestType type) {
            // Download phase done; hand its data over to an upload test
            if (type == SpeedTest.TestType.TYPE_DOWNLOAD) {
                // The download instance is cancelled and its handlers removed before its data is
                // read, so these handlers receive nothing more from it.
                speedTest.cancel();
                speedTest.removeOnCompleteHandler(completeHandler);
                speedTest.removeOnProgressHandler(progressHandler);

                // Collect data for uploader
                String selectedServerUrl = speedTest.getSelectedServer();
                boolean isServerSelectedFromOoklaList = speedTest.isServerSelectedFromOoklaList();
                double ping = speedTest.getPingTime();
                double finalTestResultDownloadSpeed = speedTest.getDownloadSpeed();
                int totalDownloadThreads = speedTest.getTotalDownloadThreadNumber();
                JSONObject downloadLoggingRes = speedTest.getDownloadLoggingDetails();
                JSONArray serverListFromJsonFile = speedTest.getServersInfo();
                long downloadStartTime = speedTest.getDownloadStartTime();
                long downloadEndTime = speedTest.getDownloadEndTime();
                List<Double> downloadRawSegments = speedTest.getDownloadRawSegments();
                List<Double> downloadGraphableSegments = speedTest.getDownloadGraphableSegments();
                HashMap<String, Boolean> httpsStatusMap = speedTest.getHttpsStatus();

                // Release the download test
                speedTest = null;

                // The average from the completion callback replaces the last progress value and is
                // passed to the upload test as the download speed.
                downloadMbps = avgSpeed;

                // Start a new test that records the upload speed
                new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The new instance gets the same handlers, so its upload completion
                        // reaches the else branch below.
                        if (speedTest == null) {
                            speedTest = new SpeedTest(getContext());
                            speedTest.addOnProgressHandler(progressHandler);
                            speedTest.addOnCompleteHandler(completeHandler);
                        }
                        speedTest.startUploadTestWithBestServer(selectedServerUrl, isServerSelectedFromOoklaList, ping, downloadMbps, totalDownloadThreads, downloadLoggingRes, serverListFromJsonFile, downloadStartTime, downloadEndTime, downloadRawSegments, downloadGraphableSegments, httpsStatusMap);
                    }
                }, 500);
            } else {
                // The upload average becomes the final upload speed, and one last progress report
                // carries both final values before the summary is sent.
                uploadMbps = avgSpeed;
                getRealtimeClient().reportSpeedProgress(downloadMbps, uploadMbps);
                finishTest();
            }
        }

        @Override
        public void onComplete(double minSpeed, double maxSpeed, double avgSpeed) {

        }
    };

    /**
     * Servers with a null or empty host are skipped. An empty result makes performWork use the
     * default SpeedTest constructor.
     */
    private List<String> collectAddresses() {
        List<SpeedTester.Server> customServers = config.getCustomSpeedTestServers();
        List<String> hosts = new ArrayList<>();
        // Get all the available server hosts
        for (SpeedTester.Server s : customServers) {
            if (s.host != null && !s.host.isEmpty()) {
                hosts.add(s.host);
            }
        }
        return hosts;
    }

    /**
     * Uses the same filter as collectAddresses so that both cover the same hosts. If a host
     * appears more than once, its last entry's https flag wins.
     */
    private HashMap<String, Boolean> collectAddressFlags() {
        List<SpeedTester.Server> customServers = config.getCustomSpeedTestServers();
        HashMap<String, Boolean> httpsByHost = new HashMap<>();
        // Get all the available server hosts
        for (SpeedTester.Server s : customServers) {
            if (s.host != null && !s.host.isEmpty()) {
                httpsByHost.put(s.host, s.https);
            }
        }
        return httpsByHost;
    }

    private void finishTest() {
        // Skip if there's no speed test in action
        if (speedTest == null) {
            return;
        }

        speedTest.cancel();
        speedTest.removeOnProgressHandler(progressHandler);
        speedTest.removeOnCompleteHandler(completeHandler);

        lastResult = new Pair<>(downloadMbps, uploadMbps);

        // Skip if already finished
        if (isFinished()) {
            return;
        }

        // Report the result and finish
        getRealtimeClient().reportSpeedResult(buildResultJson());
        // A cancellation that arrives after the upload completed still sends the summary, but the
        // task is marked unsuccessful.
        finish(!isCancelled());
    }

    public Pair<Double, Double> getLastResult() {
        return lastResult;
    }

    @Override
    protected synchronized void performWork() {
        // Skip if already finished
        if (isFinished()) {
            return;
        }

        List<String> hosts = collectAddresses();
        if (hosts.isEmpty()) {
            // Start the speed tester
            speedTest = new SpeedTest(getContext());
        } else {
            HashMap<String, Boolean> httpsByHost = collectAddressFlags();
            speedTest = new SpeedTest(getContext(), hosts, httpsByHost);
        }

        speedTest.addOnProgressHandler(progressHandler);
        speedTest.addOnCompleteHandler(completeHandler);
        speedTest.start(false);
    }
}
