package com.garnolix.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;

import com.garnolix.androidsdk.client.LiveViewClient;
import com.garnolix.androidsdk.client.ProxyClient;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.RemoteControlClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.http.ServerSetting;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.androidsdk.storage.ClientIdStore;
import com.garnolix.androidsdk.tasks3.BaseTask;
import com.garnolix.androidsdk.tasks3.ParallelTaskGroup;
import com.garnolix.androidsdk.tasks3.SequentialTaskGroup;
import com.garnolix.androidsdk.tasks3.TaskGroup;
import com.garnolix.androidsdk.tasks4.ArpDiscoveryTask;
import com.garnolix.androidsdk.tasks4.ArpHostnameQueryTask;
import com.garnolix.androidsdk.tasks4.BroadcastDiscoveryTask;
import com.garnolix.androidsdk.tasks4.ConnectivityCheckTask;
import com.garnolix.androidsdk.tasks4.DNSLookupTask;
import com.garnolix.androidsdk.tasks4.DNSQueryTask;
import com.garnolix.androidsdk.tasks4.DynamicPingBlasterTargetResolverTask;
import com.garnolix.androidsdk.tasks4.HNAPInformationTask;
import com.garnolix.androidsdk.tasks4.HTTPDeviceDiscoveryTask;
import com.garnolix.androidsdk.tasks4.IdentifyTask;
import com.garnolix.androidsdk.tasks4.LocalPingBlasterTask;
import com.garnolix.androidsdk.tasks4.LocationDetailsTask;
import com.garnolix.androidsdk.tasks4.MtrTask;
import com.garnolix.androidsdk.tasks4.NetworkMapTracerouteTask;
import com.garnolix.androidsdk.tasks4.NsdDiscoveryTask;
import com.garnolix.androidsdk.tasks4.NsdTask;
import com.garnolix.androidsdk.tasks4.PingBlasterTask;
import com.garnolix.androidsdk.tasks4.RouterDetailsTask;
import com.garnolix.androidsdk.tasks4.RouterHttpTask;
import com.garnolix.androidsdk.tasks4.SpeedTestTask;
import com.garnolix.androidsdk.tasks4.SsdpTask;
import com.garnolix.androidsdk.tasks4.StatusFetchTask;
import com.garnolix.androidsdk.tasks4.TcpPortCheckTask;
import com.garnolix.androidsdk.tasks4.TracerouteTask;
import com.garnolix.androidsdk.tasks4.UdpPortCheckTask;
import com.garnolix.androidsdk.tasks4.UdpSessionTimeoutTask;
import com.garnolix.androidsdk.tasks4.WanSoapTask;
import com.garnolix.androidsdk.tasks4.WifiInformationTask;
import com.garnolix.androidsdk.helpers.ConnectionInfo;
import com.garnolix.androidsdk.helpers.WifiConnectionReceiver;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.NetworkCheckTask;
import com.garnolix.androidsdk.helpers.ShutdownReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles API requests, running analysis and sending data to the server.
 * Functions perform async operations and call back host applications with the results where
 * appropriate.
 */
class GarnoLixApiInternal {

    // parameters relating to the management of Clients (Accounts)
    private final UUID userId;
    private final String apiKey;
    private final ClientIdStore deviceStorage;
    private final Context context;

    // self-help URL for the current analysis (null when self help is disabled)
    private String selfHelpUrl = null;

    private boolean analysisRunning;
    GarnoLixAnalysisHandler analysisHandler;

    private Map<String, String> statusObjects;
    private List<String> customIps;

    private float analysisDurationMillis = 270000;

    private Runnable analysisTimeoutTask;
    private Runnable progressTask;

    private long startTime;
    private Set<BaseTask> runningTasks = new HashSet<>();
    private String runId = null;
    int retryCount = 0;

    /**
     * The current id for the analysis.
     */
    private String analysisId = null;

    /**
     * HTTP reference
     */
    private HttpApi apiClient;

    /**
     * client for analysis data
     */
    RealtimeClient analysisClient;

    /**
     * client for proxied data
     */
    private ProxyClient proxyClient;

    /**
     * client for live view data
     */
    private LiveViewClient liveViewClient;

    /**
     * client for remote control data
     */
    private RemoteControlClient remoteControlClient;

    /**
     * SSID of the network the user was connected to when the analysis was started.
     */
    private String connectedSsid = null;

    /**
     * for detecting wifi connectivity changes
     */
    private IntentFilter wifiFilter;

    /**
     * for detecting power state change (battery save)
     */
    private IntentFilter powerFilter;

    /**
     * set to true when a quick analysis was requested
     */
    boolean quickScan = false;

    /**
     * should we check for battery saver?
     */
    private boolean checkBatterySaver = false;

    /**
     * keeps the device awake while analysis is running
     */
    private PowerManager.WakeLock wakeLock;

    boolean terminated = false;

    // When data is still being sent at the end of analysis, handlers are kept until it has been
    // persisted.  Below are the data structures employed.

    /**
     * removes finished tasks from the running tasks
     */
    private GarnoLixCallback<Pair<BaseTask, Boolean>> taskResponseCallback = new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
        @Override
        public void onResponse(Pair<BaseTask, Boolean> response) {
            synchronized (GarnoLixApiInternal.this) {
                // Every task registered through addTask reports here when it ends, which keeps
                // runningTasks to the tasks that can still be cancelled.
                runningTasks.remove(response.first);
            }
        }
    };

    /**
     * communicates that data has been sent
     */
    private GarnoLixCallback<Void> persistCallback = new GarnoLixCallback<Void>() {
        @Override
        public void onResponse(Void response) {
            synchronized (GarnoLixApiInternal.this) {
                // Each handler is notified once, and then the set is cleared. A throwing handler
                // does not stop the others.
                Iterator<GarnoLixAnalysisHandler> it = pendingHandlers.iterator();
                while (it.hasNext()) {
                    GarnoLixAnalysisHandler h = it.next();
                    try {
                        h.onDataPersisted();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                pendingHandlers.clear();
                // The analysis that kept its handler until its data was sent is over, so the wake
                // lock goes too, unless a new analysis holds it.
                if (!analysisRunning) {
                    releaseWakeLock();
                }
            }
        }
    };

    /**
     * this set maintains handlers that are waiting to be called for persisting
     */
    Set<GarnoLixAnalysisHandler> pendingHandlers = new HashSet<>();

    /**
     * callback to provide speed test results (download and upload Mbps) to host application
     */
    private GarnoLixCallback<Pair<Double, Double>> speedTestCallback = null;

    private boolean healthCheckConnected = false;

    private Runnable healthProgressTask;
    private Runnable healthCheckEndTask;

    private String customJson = null;

    private WifiConnectionReceiver connectivityReceiver = null;

    private ShutdownReceiver shutdownReceiver = null;
    private boolean analysisFragmentTerminated = false;
    private String analysisLabel;

    /**
     * constructor - prepares data structures for working with remote services.
     *
     * @param context the (application) Context of the active application
     * @param apiKey  identifies the API client (account)
     */
    GarnoLixApiInternal(final Context context, String apiKey) {
        this(context, apiKey, null);
    }

    /**
     * constructs an instance of the API caller with a set user id
     *
     * @param context
     * @param apiKey
     * @param userId
     */
    GarnoLixApiInternal(final Context context, String apiKey, UUID userId) {

        // extract context and ensure clientId is not null
        this.context = context;
        this.apiKey = apiKey;
        this.deviceStorage = new ClientIdStore(context);
        this.statusObjects = new HashMap<>();
        this.customIps = new ArrayList<>();

        // use stored user id or store the given one
        if (userId == null) {
            // Without an explicit id, the stored client id is reused or created. An explicit id
            // overwrites the stored one.
            this.userId = deviceStorage.getOrCreateClientId();
        } else {
            this.userId = userId;
            deviceStorage.setClientId(userId);
        }

        // build filter for detecting wifi connectivity changes
        wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);

        // build filter for detecting power save mode being turned on
        powerFilter = new IntentFilter();
        powerFilter.addAction(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        // HTTP client, notifies pending handlers once data has been sent
        this.apiClient = new HttpApi(context, ServerSetting.url("https://global.service.example/api"), apiKey);
        this.apiClient.setEmptyQueueCallback(persistCallback);
        analysisClient = new RealtimeClient(context, deviceStorage, apiClient, apiKey, this.userId);

        // client for the proxy
        this.proxyClient = new ProxyClient(context, deviceStorage, apiClient, apiKey, this.userId);

        // client for live view changes
        this.liveViewClient = new LiveViewClient(context, deviceStorage, apiClient, apiKey, this.userId);

        // client for remote-control changes
        this.remoteControlClient = new RemoteControlClient(context, deviceStorage, apiClient, apiKey, this.userId);

        ensureRegistered();

        registerConnectivityReceiver(context);
        registerShutdownReceiver(context);
    }

    /**
     * Status codes sent to statusCallback: 3 means an analysis is already running, 2 means there
     * is no Wi-Fi address, 1 means the tasks finished, 0 means data was persisted, and 4 means no
     * new analysis id was returned.
     */
    synchronized void startHealthCheck(final GarnoLixCallback<Integer> statusCallback, final GarnoLixCallback<Float> progressCallback) {

        // WHAT IF an analysis session is already running?
        if (analysisRunning) {
            statusCallback.onResponse(GarnoLixApi.HEALTH_CHECK_ANALYSIS_RUNNING);
            return;
        }

        Logger.info("GarnoLixApiInternal", "startHealthCheck()");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        DhcpInfo wifiInfo = wifiManager.getDhcpInfo();

        boolean hasActiveNetwork = activeNetwork != null;
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        boolean isActiveNetworkWifi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        // A DHCP ipAddress of 0 means Wi-Fi has no lease. The health check needs the Wi-Fi address
        // and gateway, so a non-Wi-Fi active network is not enough.
        boolean hasWiFiConnection = wifiInfo != null && wifiInfo.ipAddress != 0;

        Logger.info("GarnoLixApiInternal", "startHealthCheck() hasActiveNetwork=" + hasActiveNetwork);
        Logger.info("GarnoLixApiInternal", "startHealthCheck() isConnected=" + isConnected);
        Logger.info("GarnoLixApiInternal", "startHealthCheck() isActiveNetworkWifi=" + isActiveNetworkWifi);
        Logger.info("GarnoLixApiInternal", "startHealthCheck() hasWiFiConnection=" + hasWiFiConnection);

        if (!hasWiFiConnection) {
            statusCallback.onResponse(GarnoLixApi.HEALTH_CHECK_ERROR_NO_WIFI);
            return;
        }

        String ourIP = intToIp(wifiInfo.ipAddress);
        String routerIP = intToIp(wifiInfo.gateway);

        Logger.info("GarnoLixApiInternal", "startHealthCheck() wifi IP     :", ourIP);
        Logger.info("GarnoLixApiInternal", "startHealthCheck() wifi Gateway:", routerIP);

        analysisRunning = true;
        // The literal "HEALTH_CHECK" marks health-check mode. resetHealthCheck and
        // checkHealthCheckSession act only while analysisId equals it.
        analysisId = "HEALTH_CHECK";
        analysisClient.setSessionId("HEALTH_CHECK");

        healthCheckConnected = false;

        ScanConfig scanConfig = new ScanConfig();
        try {

            String json = "{\"identifyEnabled\":false,\"ssdpQueryTaskMaxScanTimeMillis\":15000,\"ssdpQueryTaskMaxFetchTimeMillis\":5000,\"nsdDiscoveryTaskTimeoutMillis\":5000,\"nsdTaskTimeoutMillis\":20000,\"nsdTaskRunTwice\":false,\"pingBlasterTaskMaxPings\":50,\"pingBlasterTaskMaxMillis\":30000,\"pingBlasterTaskMinPings\":5,\"localDevicePingBlasterTaskMaxPings\":50,\"localDevicePingBlasterTaskMinPings\":5,\"localDevicePingBlasterTaskTimeoutSeconds\":2,\"localDevicePingBlasterTaskDelayMillis\":40,\"localDevicePingBlasterTaskMaxWithoutHTTPDeviceDiscoveryMillis\":15000,\"maxScanTimeMillis\":45000,\"localDevicePingBlasterTaskTargetsPerBatch\":5,\"wifiInformationTaskTimeoutMillis\":20000,\"wifiInformationTaskScanDelayMillis\":10000,\"udpSessionTimeoutMaxTimeoutMillis\":119000,\"maxScanTimeText\":\"2 minutes\",\"wanSoapTaskInitialDelayMillis\":15000,\"httpDeviceDiscoveryEnabled\":false,\"localDevicePingBlasterTCPPingEnabled\":true,\"statusObjectFetchEnabled\":false,\"speedTestEnabled\":false,\"wanSoapTaskEnabled\":false,\"connectivityCheckEnabled\":false,\"dnsQueryEnabled\":true,\"tcpPortCheckEnabled\":false,\"udpPortCheckEnabled\":false,\"broadcastDiscoveryEnabled\":false,\"networkMapTracerouteEnabled\":false,\"hnapInformationTaskEnabled\":false,\"dnsLookupList\":[{\"hostname\":\"" + ServerSetting.host("google.com") + "\"}],\"pingBlasterTaskHostnameListNew\":[\"" + ServerSetting.host("google.com") + ":443\",\"" + ServerSetting.host("8.8.8.8") + ":53\",\"" + ServerSetting.host("1.1.1.1") + ":53\",\"" + ServerSetting.host("208.67.222.222") + ":53\"],\"healthCheckEnabled\":true,\"tracerouteList\":[\"" + ServerSetting.host("google.com") + "\",\"" + ServerSetting.host("8.8.8.8") + "\",\"" + ServerSetting.host("1.1.1.1") + "\",\"" + ServerSetting.host("208.67.222.222") + "\"],\"tracerouteCount\":2,\"tracerouteMaxHops\":10,\"tracerouteTaskMaxHops\":10,\"routerHTTPTimeoutMillis\":2500,\"arpMaxRuntimeMillis\":8000,\"localDevicePingBlasterTaskMaxWithHTTPDeviceDiscoveryMillis\":15000,  \"dnsURLToResolve\": \"" + ServerSetting.host("google.com") + "\"}";

            JSONObject jConfig = new JSONObject(json);
            scanConfig.applyConfig(jConfig);

            // Custom JSON is applied after the defaults, so its keys override them. If it is
            // unparsable, the exception is swallowed and the defaults stay in effect.
            if (customJson != null) {
                JSONObject jCustom = new JSONObject(customJson);
                scanConfig.applyConfig(jCustom);
            }

        } catch (JSONException ex) {
            // ignore
        }

        ParallelTaskGroup outerTask = new ParallelTaskGroup(context, "OuterTask");

        SequentialTaskGroup dnsSerial = new SequentialTaskGroup(context, "DNSSerial");
        outerTask.addTask(dnsSerial);

        dnsSerial.addTask(new DNSLookupTask(context, analysisClient, scanConfig));
        dnsSerial.addTask(new TracerouteTask(context, analysisClient, scanConfig));
        dnsSerial.addTask(new RouterHttpTask(context, analysisClient, routerIP));

        SequentialTaskGroup localServicesSerial = new SequentialTaskGroup(context, "LocalServicesDiscoverySerial");
        outerTask.addTask(localServicesSerial);

        ParallelTaskGroup localServicesParallel = new ParallelTaskGroup(context, "LocalServicesDiscoveryParallel");
        localServicesSerial.addTask(localServicesParallel);

        localServicesParallel.addTask(new SsdpTask(context, analysisClient, scanConfig, routerIP, ourIP));

        final PingBlasterTask pingBlaster = new PingBlasterTask(context, analysisClient, scanConfig);
        localServicesSerial.addTask(pingBlaster);

        SequentialTaskGroup nsdSerial = new SequentialTaskGroup(context, "NSDSerial");
        localServicesParallel.addTask(nsdSerial);
        {
            NsdDiscoveryTask discTask = new NsdDiscoveryTask(context, analysisClient, ourIP, scanConfig);
            NsdTask nsdTask = new NsdTask(context, analysisClient, scanConfig);
            nsdTask.setDiscovery(discTask);
            nsdSerial.addTask(discTask);
            nsdSerial.addTask(nsdTask);
        }

        SequentialTaskGroup arpSerial = new SequentialTaskGroup(context, "ARPSerialTask");
        localServicesParallel.addTask(arpSerial);
        {
            ArpDiscoveryTask currentTask = new ArpDiscoveryTask(context, analysisClient, scanConfig, routerIP);
            arpSerial.addTask(currentTask);
            arpSerial.addTask(new ArpHostnameQueryTask(context, analysisClient, routerIP, currentTask));
        }

        WifiInformationTask task = new WifiInformationTask(context, scanConfig, analysisClient);
        outerTask.addTask(task);

        // local device ping blaster
        LocalPingBlasterTask localPingBlaster = new LocalPingBlasterTask(context, analysisClient, scanConfig, null, null, null, null, null, intToIp(wifiInfo.gateway), new ArrayList<String>());
        outerTask.addTask(localPingBlaster);

        startTime = SystemClock.elapsedRealtime();

        final int maxScanTime = scanConfig.getMaxScanTimeMillis();

        // This local startTime shadows the field. Health-check progress is measured on the uptime
        // clock from this moment.
        final double startTime = SystemClock.uptimeMillis();
        healthProgressTask = new Runnable() {
            @Override
            public void run() {
                double now = SystemClock.uptimeMillis();
                double percent = now - startTime;
                percent /= maxScanTime;
                // Progress is capped just below 1, so the bar never shows complete until the task
                // group reports completion.
                if (percent > 0.9999) {
                    percent = 0.9999;
                }
                progressCallback.onResponse((float) percent);
                // The progress runnable reposts itself every 500 ms. Only the end task or the
                // completion callback stops it.
                mainHandler.postDelayed(healthProgressTask, 500);
            }
        };
        mainHandler.postDelayed(healthProgressTask, 500);

        // ping blaster end handler
        healthCheckEndTask = new SafeRunnable() {
            @Override
            public void execute() {
                mainHandler.removeCallbacks(healthCheckEndTask);
                mainHandler.removeCallbacks(healthProgressTask);
                pingBlaster.cancelAll();
            }
        };
        // After maxScanTime the end task stops the progress updates and cancels the serial ping
        // blaster, so the group can complete even if pinging would run longer.
        mainHandler.postDelayed(healthCheckEndTask, maxScanTime);

        outerTask.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
            @Override
            public void onResponse(Pair<BaseTask, Boolean> response) {
                mainHandler.removeCallbacks(healthCheckEndTask);
                mainHandler.removeCallbacks(healthProgressTask);
                analysisClient.reportComplete();
                pendingHandlers.add(new GarnoLixAnalysisHandler.AnalysisHandlerAdapter() {
                    @Override
                    public void onDataPersisted() {
                        analysisRunning = false;
                        analysisId = null;
                        healthCheckConnected = false;
                        analysisClient.setSessionId(analysisId);
                        apiClient.setAnalysisId(null);
                        statusCallback.onResponse(GarnoLixApi.HEALTH_CHECK_SUCCESS);
                    }
                });

                // important to mark we've completed successfully
                healthCheckConnected = true;
                statusCallback.onResponse(GarnoLixApi.HEALTH_CHECK_COMPLETE_SENDING_DATA);
                checkHealthCheckSession(statusCallback);
            }
        });

        outerTask.run();
    }

    public void notifyAppResumed() {
        remoteControlClient.notifyAppResumed();
    }

    public void notifyAppPaused() {
        remoteControlClient.notifyAppPaused();
    }

    /**
     * ends a connected health check session
     */
    synchronized void resetHealthCheck() {

        if (analysisId != null && analysisId.equals("HEALTH_CHECK") && healthCheckConnected) {

            analysisRunning = false;

            // no longer connected to analysis session
            healthCheckConnected = false;

            // clear out current session id
            analysisId = null;
            analysisClient.setSessionId(null);
            apiClient.setAnalysisId(null);
        }
    }

    public void connectLiveView() {
        // The live view handler receives the result.
        liveViewClient.connect(null);
    }

    public void connectProxy() {
        proxyClient.connect(new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean connected) {
                // The proxy handler receives the result.
            }
        });
    }

    public void connectRemoteControl() {
        // The remote control handler receives the result.
        remoteControlClient.connect(null);
    }

    public void disconnectLiveView() {
        CrashlyticsLog.log("disconnectLiveViewClient disconnect() call");
        liveViewClient.disconnect();
    }

    public void disconnectProxy() {
        CrashlyticsLog.log("disconnectProxyClient disconnect() call");
        proxyClient.disconnect();
    }

    public void disconnectRemoteControl() {
        CrashlyticsLog.log("disconnectRemoteControlClient disconnect() call");
        remoteControlClient.disconnect();
    }

    /**
     * perform an HTTP request to retrieve the client configuration
     *
     * @param handler method to call when configuration has been retrieved
     */
    public void getClientConfig(final GarnoLixCallback<JSONObject> handler) {
        apiClient.getClientConfig(handler);
    }

    @Keep
    public void addCustomIp(final String ip) {
        customIps.add(ip);
    }

    @Keep
    public void addStatusObject(final String id, final String value) {
        // Null or empty ids and values are dropped. A repeated id replaces its earlier value.
        if (id == null || value == null) {
            return;
        }
        if (id.length() == 0 || value.length() == 0) {
            return;
        }
        statusObjects.put(id, value);
    }

    /**
     * return the self-help URL of the current analysis
     *
     * @return self-help URL, or null
     */
    String getSelfHelpUrl() {
        return selfHelpUrl;
    }

    /**
     * collects the special characters of the given password and reports them with its length
     *
     * @param password Wi-Fi password
     */
    @Keep
    public void checkWiFiPasswordForSpecialCharacters(final String password) {

        // generate list of unique special characters
        Set<String> characters = new HashSet<>();
        for (char c : password.toCharArray()) {
            // Any character outside 0-9, A-Z and a-z counts as special, including spaces and
            // non-ASCII. Duplicates collapse in the set.
            boolean isSpecial = c < '0' || (c > '9' && c < 'A') || (c > 'Z' && c < 'a') || c > 'z';
            if (isSpecial) {
                characters.add(String.valueOf(c));
            }
        }

        analysisClient.sendWifiPasswordDetails(characters, password.length());
    }

    /**
     * empties the list of status objects to fetch
     */
    @Keep
    public void clearStatusObjects() {
        statusObjects.clear();
    }

    /**
     * method provided for host applications to terminate analysis early if necessary
     */
    @Keep
    public synchronized void destroy() {
        terminateAnalysis("explicitly-terminated");
    }

    public void initializeLiveViewRoom() {
        liveViewClient.initializeRoom();
    }

    public void sendLiveViewState(String state) {
        liveViewClient.sendClientState(state);
    }

    @Override
    protected void finalize() throws Throwable {
        // These are receivers registered by the constructor. The wifi and power receivers are
        // unregistered separately in finishAnalysis.
        if (context != null) {
            if (connectivityReceiver != null) {
                context.unregisterReceiver(connectivityReceiver);
            }
            if (shutdownReceiver != null) {
                context.unregisterReceiver(shutdownReceiver);
            }
        }
        super.finalize();
    }

    /**
     * obtain a username for the user from the server
     *
     * @param handler method called with the username
     */
    @Keep
    public void generateUsername(final GarnoLixCallback<String> handler) {
        apiClient.generateUsername(userId, handler);
    }

    /**
     * returns the unique client id (GUID) that identifies the user
     *
     * @return identifier (or GUID) that identifies this user
     */
    @Keep
    public String getUserId() {
        return userId.toString();
    }

    @Keep
    public synchronized void initialFragmentAnalysisVariables() {
        analysisFragmentTerminated = false;
    }

    public void notifyRemoteControlPaused() {
        this.remoteControlClient.notifyClientPaused();
    }

    public void notifyRemoteControlResumed() {
        this.remoteControlClient.notifyClientResumed();
    }

    public void sendRemoteControlFeatures(List<String> features) {
        remoteControlClient.sendFeatures(features);
    }

    public void notifyImageClosed() {
        remoteControlClient.notifyImageClosed();
    }

    public void notifyImageOpened() {
        remoteControlClient.notifyImageOpened();
    }

    public void setAnalysisLabel(String analysisLabel) {
        // Null or empty labels are ignored, so the previous label is kept.
        if (analysisLabel == null || analysisLabel.isEmpty()) {
            return;
        }
        this.analysisLabel = analysisLabel;
    }

    synchronized void checkHealthCheckSession(final GarnoLixCallback<Integer> statusCallback) {

        // if we're not in health check mode then we do nothing here
        if (analysisId == null || !analysisId.equals("HEALTH_CHECK") || !healthCheckConnected) {
            return;
        }

        // The flag is cleared before the request so that overlapping calls cannot request two ids.
        // It is restored only when the server returns no id.
        healthCheckConnected = false;

        // ask server for a new analysis id
        apiClient.requestAnalysisId(userId, UUID.randomUUID().toString(), false, true, false, false, false, analysisLabel, new GarnoLixCallback<String>() {

            @Override
            public void onResponse(String newAnalysisId) {

                // no id returned: stay connected and report it
                if (newAnalysisId == null) {
                    healthCheckConnected = true;
                    statusCallback.onResponse(GarnoLixApi.HEALTH_CHECK_ERROR_NO_INTERNET_RETRY_REQUIRED);
                } else {
                    apiClient.setAnalysisId(newAnalysisId);
                }
            }
        });
    }

    /**
     * runs the full analysis
     */
    @Keep
    public synchronized void runAnalysis(final GarnoLixAnalysisHandler handler) {
        Log.d("XD", "API key set: " + (apiKey != null));
        runAnalysisInternal(handler, false);
    }

    @Keep
    public synchronized void runAnalysisFragment(final JSONObject config, final GarnoLixAnalysisHandler handler) {

        ConnectionInfo connectionInfo = ConnectionInfo.fromContext(context);
        if (connectionInfo.ipAddress.equals("0.0.0.0")) {
            handler.onErrorNoWifi();
            return;
        }

        // After a termination, later fragment requests just finish until
        // initialFragmentAnalysisVariables clears the flag.
        if (analysisFragmentTerminated) {
            finishAnalysis(false);
            return;
        }

        // used to mark all items relating to this mRunId
        runId = UUID.randomUUID().toString();

        ScanConfig scanConfig = new ScanConfig();
        scanConfig.applyConfig(config);

        if (quickScan) {
            analysisClient.putProperty("isQuickScan", true);
            scanConfig.reapplyQuickScanConfig();
        } else {
            analysisClient.putProperty("isQuickScan", false);
        }

        beginAnalysis(handler, connectionInfo, scanConfig, true);
    }

    /**
     * runs the quick analysis
     */
    @Keep
    public synchronized void runQuickAnalysis(final GarnoLixAnalysisHandler handler) {
        runAnalysisInternal(handler, true);
    }

    public void sendMoodPanelSelection(String screenId, String mood, GarnoLixCallback<Boolean> handler) {
        apiClient.sendMoodFeedback(userId, screenId, mood, handler);
    }

    @Keep
    public synchronized void sendUserStateData(final JSONObject screenState) {
        remoteControlClient.sendScreenOpened(screenState);
    }

    /**
     * whether to warn the host application when battery saver is on before starting analysis
     */
    @Keep
    public void setCheckForBatterySaver(boolean checkBatterySaver) {
        this.checkBatterySaver = checkBatterySaver;
    }

    /**
     * set email address for active user
     *
     * @param email email address of the user
     */
    @Keep
    public void setEmail(String email) {
        setEmailInternal(email, null);
    }

    /**
     * sets given name for active user
     *
     * @param firstName first name
     * @param lastName  last name
     */
    @Keep
    public void setName(String firstName, String lastName) {
        setNameInternal(firstName, lastName, null);
    }

    /**
     * sets the username for the user
     *
     * @param username desired username
     */
    @Keep
    public void setUsername(String username) {
        submitUsername(username, null);
    }

    public void sendSurveyPhoneNumber(String phoneNumber, GarnoLixCallback<Boolean> callbackHandler) {
        apiClient.sendSurveyPhoneNumber(userId, phoneNumber, callbackHandler);
    }

    public void setOptIn(boolean optIn, GarnoLixCallback<Boolean> callbackHandler) {
        apiClient.setSurveyOptIn(userId, optIn, callbackHandler);
    }

    /**
     * track an arbitrary user event against the specified user
     *
     * @param event name of event to be recorded
     */
    @Keep
    public void trackEvent(String event) {
        trackEventInternal(event, null);
    }

    @Keep
    public void trackPhoto(final byte[] data, GarnoLixCallback<Boolean> completionHandler) {
        apiClient.uploadUserPhoto(userId, data, completionHandler);
    }

    void setCustomJson(String customJson) {
        this.customJson = customJson;
    }

    public void setLiveViewHandler(GarnoLixLiveViewHandler handler) {
        liveViewClient.setLiveViewHandler(handler);
    }

    public void setProxyHandler(GarnoLixProxyHandler handler) {
        proxyClient.setProxyHandler(handler);
    }

    public void setRemoteControlHandler(GarnoLixRemoteControlHandler handler) {
        remoteControlClient.setHandler(handler);
    }

    /**
     * submits the given username as an account field
     *
     * @param username value used to set username field
     */
    private void submitUsername(final String username, final GarnoLixCallback<Boolean> completionHandler) {
        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        postAccountFields(map, true, completionHandler);
    }

    private void registerPowerReceiver() {
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(powerStateReceiver, powerFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(powerStateReceiver, powerFilter);
        }
    }

    BroadcastReceiver powerStateReceiver = new SafeReceiver() {

        @Override
        public void handleReceive(Context context, Intent intent) {
            PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= 21 && pwrm.isPowerSaveMode()) {
                analysisClient.reportBatterySaverToggled();
            }
        }
    };

    /**
     * registers receiver to detect connectivity change so we can intercept the disconnect condition
     */
    private void registerWifiReceiver() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        connectedSsid = info.getSSID();
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(wifiStateReceiver, wifiFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(wifiStateReceiver, wifiFilter);
        }
    }

    /**
     * detect wifi state change and disconnect
     */
    BroadcastReceiver wifiStateReceiver = new SafeReceiver() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // connectedSsid is captured when the receiver is registered. Any SSID change or
            // missing connection counts as lost Wi-Fi and cancels every running task.
            if (wifiManager.getConnectionInfo() == null || !connectedSsid.equals(wifiManager.getConnectionInfo().getSSID())) {
                if (analysisId != null && analysisHandler != null) {
                    analysisClient.reportAnalysisTerminated("wifi-lost");
                    analysisClient.reportComplete();
                }
                // Cancelled tasks call back taskResponseCallback, which removes them from
                // runningTasks under the instance lock.
                for (Iterator<BaseTask> it = runningTasks.iterator(); it.hasNext(); ) {
                    BaseTask t = it.next();
                    t.cancel();
                }
            }
        }
    };


    private void unregisterPowerReceiver() {
        /* this might have unregistered already */
        try {
            context.unregisterReceiver(powerStateReceiver);
        } catch (IllegalArgumentException ex) {
            // ignore
        }
    }

    private void unregisterWifiReceiver() {
        /* this might have unregistered already */
        try {
            context.unregisterReceiver(wifiStateReceiver);
        } catch (IllegalArgumentException ex) {
            // ignore
        }
    }


    /**
     * terminate analysis: cancel all remaining tasks and finish the analysis
     */
    private void terminateAnalysis(String reason) {
        Logger.info("GarnoLixApi", "Analysis Terminated", reason);

        terminated = true;
        analysisFragmentTerminated = true;

        // report the reason when a session is active
        if (this.analysisClient != null && analysisId != null) {
            this.analysisClient.reportAnalysisTerminated(reason);
        }

        Logger.error("GarnoLixApi", "TERMINATE CALLED WITH " + runningTasks.size() + " TASKS REMAININGs");

        for (Iterator<BaseTask> it = runningTasks.iterator(); it.hasNext(); ) {
            BaseTask t = it.next();
            t.cancel();
        }

        // finish analysis
        finishAnalysis(true);
    }

    //##################################################################################################################
    // TELEMETRY SECTION
    //##################################################################################################################

    /**
     * tracks an event, wrapper for trackEventWithResult()
     *
     * @param event   name of telemetry event
     * @param handler method to handle the result
     */
    private void trackEventInternal(final String event, final GarnoLixCallback<Boolean> handler) {
        trackEventWithResult(event, true, handler);
    }

    //------------------------------------------------------------------------------------------------------------------
    // INTERNAL METHODS
    //------------------------------------------------------------------------------------------------------------------

    /**
     * start all the tasks
     *
     * @param ci         Connection info object describing current network connection
     * @param scanConfig current scan configuration
     */
    final void startAnalysisTasks(final ConnectionInfo ci, final ScanConfig scanConfig, final String id) {

        analysisId = id;
        analysisClient.setSessionId(id);

        setSelfHelpUrl(scanConfig, id, runId);

        registerWifiReceiver();
        registerPowerReceiver();

        analysisClient.setMaskingEnabled(scanConfig.isStripPii() && !scanConfig.isStripPiiAllowPrivateIps());

        SequentialTaskGroup everythingSerial = new SequentialTaskGroup(context, "everything");

        // Outer
        TaskGroup outerTasks = new ParallelTaskGroup(context, "OuterParallel");
        ParallelTaskGroup innerParallel = new ParallelTaskGroup(context, "InnerParallel");

        // Inner
        TaskGroup dnsSerial = new SequentialTaskGroup(context, "DNSSerial");
        TaskGroup speedTestGroup = new SequentialTaskGroup(context, "SpeedTestSerialTask");
        TaskGroup serialDiscoveryTasks = new SequentialTaskGroup(context, "LocalServicesSerial");

        // SerialDiscoveryTasks
        TaskGroup resolvedServicesGroup = new ParallelTaskGroup(context, "ResolvedServicesParallel");
        TaskGroup discoveryPhaseOne = new ParallelTaskGroup(context, "LocalServiceDiscoveryParallel");
        TaskGroup portCheckTasks = new ParallelTaskGroup(context, "PortCheckParallel");

        TaskGroup directDiscoveryGroup = new SequentialTaskGroup(context, "DirectDiscoverySerial");
        TaskGroup discoveryPhaseTwo = new ParallelTaskGroup(context, "ARPRequredDiscoveryParallel");


        outerTasks.addTask(innerParallel);
        outerTasks.addTask(speedTestGroup);
        outerTasks.addTask(portCheckTasks);

        innerParallel.addTask(dnsSerial);
        innerParallel.addTask(serialDiscoveryTasks);

        discoveryPhaseOne.addTask(directDiscoveryGroup);

        serialDiscoveryTasks.addTask(discoveryPhaseOne);
        serialDiscoveryTasks.addTask(resolvedServicesGroup);

        addTask(outerTasks);
        addTask(innerParallel);
        addTask(dnsSerial);
        addTask(speedTestGroup);
        addTask(serialDiscoveryTasks);
        addTask(resolvedServicesGroup);
        addTask(discoveryPhaseOne);
        addTask(portCheckTasks);
        addTask(directDiscoveryGroup);
        addTask(discoveryPhaseTwo);

        // when all tasks are complete, retry or finish the analysis
        everythingSerial.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
            @Override
            public void onResponse(Pair<BaseTask, Boolean> response) {
                boolean success = response.second;
                // The handler is captured now because finishAnalysis nulls analysisHandler. The
                // delayed retry still needs the handler that was active when the tasks finished.
                final GarnoLixAnalysisHandler currentHandler = analysisHandler; // handler at the time the tasks finished
                Logger.info("GarnoLixApi", "outerParallel finished success? " + success + " mTerminated? " + terminated);
                // A retry happens only when the run failed, was not terminated and the server
                // still reports this session active. Any other outcome ends the analysis here.
                if (!success && !terminated && analysisClient.isSessionActive(id)) {
                    mainHandler.postDelayed(new SafeRunnable() {
                        @Override
                        public void execute() {
                            // The retry is re-checked under the lock five seconds later, because a
                            // terminate or finish may have happened during the delay.
                            synchronized (GarnoLixApiInternal.this) {
                                if (!terminated && analysisRunning) {
                                    startAnalysisWithHandler(currentHandler);
                                }
                            }
                        }
                    }, 5000);
                } else {
                    finishAnalysis(false);
                }
                // The terminated flag is cleared after every completion. That way a later retry or
                // a new run is not finished at once by a stale termination.
                terminated = false;
            }
        });

        if (scanConfig.isRouterDetailsTaskEnabled()) {
            // router details task
            RouterDetailsTask info = new RouterDetailsTask(context, analysisClient, ci.gatewayAddress, ci.ipAddress);
            outerTasks.addTask(info);
        }

        // variable used in case we need to wait for this to finish
        TracerouteTask tracerouteTask = null;
        if (scanConfig.isTracerouteEnabled() && !scanConfig.isStripPii()) {
            tracerouteTask = new TracerouteTask(context, analysisClient, scanConfig);
            addTask(tracerouteTask);
            // The traceroute's position depends on scan type. A full scan runs it in the
            // speed-test group, and a quick scan runs it after DNS in dnsSerial.
            if (!quickScan) {
                speedTestGroup.addTask(tracerouteTask);
            }
        }

        if (scanConfig.isSpeedTestEnabled()) {

            // create speed test
            final SpeedTestTask speedTest = new SpeedTestTask(context, analysisClient, scanConfig);

            // bind speed test result to client if we have a callback to listen...
            if (speedTestCallback != null) {
                speedTest.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
                    @Override
                    public void onResponse(Pair<BaseTask, Boolean> response) {
                        speedTestCallback.onResponse(speedTest.getLastResult());
                    }
                });
            }

            addTask(speedTest);
            everythingSerial.addTask(speedTest);
        }

        // The same group receives the speed test first and then the outer tasks. As a sequential
        // group, the speed test runs alone before discovery starts.
        // add the inner tasks to the outer task
        everythingSerial.addTask(outerTasks);

        PingBlasterTask pingBlasterTask = null;
        // Ping blaster Task
        if (scanConfig.isPingBlasterEnabled()) {
            pingBlasterTask = new PingBlasterTask(context, analysisClient, scanConfig);
            addTask(pingBlasterTask);
        }

        if (scanConfig.isDynamicPingBlasterTargetResolverEnabled()) {
            final DynamicPingBlasterTargetResolverTask dynamicTargetTask = new DynamicPingBlasterTargetResolverTask(context, analysisClient, scanConfig);
            // The resolver feeds extra targets into the ping blaster. If ping blasting is
            // disabled, the targets are dropped.
            final PingBlasterTask ping = pingBlasterTask;
            dynamicTargetTask.setCallback(new GarnoLixCallback<Set<String>>() {
                @Override
                public void onResponse(Set<String> targets) {
                    if (ping != null) {
                        for (String target : targets) {
                            ping.addHost(target);
                        }
                    }
                }
            });
            speedTestGroup.addTask(dynamicTargetTask);
        }

        // The resolver is added to the sequential speed-test group first, so its targets are added
        // before the ping blaster starts.
        if (scanConfig.isPingBlasterEnabled()) {
            speedTestGroup.addTask(pingBlasterTask);
        }

        if (scanConfig.isIdentifyEnabled()) {
            IdentifyTask identifyTask = new IdentifyTask(context, analysisClient, ci.gatewayAddress, 80);
            addTask(identifyTask);
            innerParallel.addTask(identifyTask);
        }

        if (scanConfig.isDnsEnabled()) {
            BaseTask task = new DNSLookupTask(context, analysisClient, scanConfig);
            addTask(task);
            dnsSerial.addTask(task);
        }

        // on a quick scan the traceroute runs after the DNS lookup
        if (tracerouteTask != null && quickScan) {
            dnsSerial.addTask(tracerouteTask);
        }

        if (scanConfig.isWifiInformationEnabled()) {
            WifiInformationTask wifiInformationTask = new WifiInformationTask(context, scanConfig, analysisClient);
            addTask(wifiInformationTask);
            outerTasks.addTask(wifiInformationTask);
        }

        if (scanConfig.isLocationTaskEnabled()) {
            LocationDetailsTask locationTask = new LocationDetailsTask(context, analysisClient, scanConfig);
            addTask(locationTask);
            outerTasks.addTask(locationTask);
        }

        SsdpTask ssdpTask = null;

        if (scanConfig.isSsdpEnabled()) {
            ssdpTask = new SsdpTask(context, analysisClient, scanConfig, ci.gatewayAddress, ci.ipAddress);
            addTask(ssdpTask);
            discoveryPhaseOne.addTask(ssdpTask);
        }

        NsdTask nsdTask = null;

        if (scanConfig.isNsdEnabled()) {
            NsdDiscoveryTask nsdDiscoveryTask = new NsdDiscoveryTask(context, analysisClient, ci.ipAddress, scanConfig);
            addTask(nsdDiscoveryTask);

            nsdTask = new NsdTask(context, analysisClient, scanConfig);
            addTask(nsdTask);
            nsdTask.setDiscovery(nsdDiscoveryTask);

            TaskGroup nsdSerial = new SequentialTaskGroup(context, "NsdSerial");
            addTask(nsdSerial);

            nsdSerial.addTask(nsdDiscoveryTask);
            nsdSerial.addTask(nsdTask);

            discoveryPhaseOne.addTask(nsdSerial);
        }

        final ArpDiscoveryTask arpDiscovery;
        if (scanConfig.isArpDiscoveryEnabled()) {


            ArpDiscoveryTask discoveryTask = new ArpDiscoveryTask(context, analysisClient, scanConfig, ci.gatewayAddress);
            arpDiscovery = discoveryTask;
            addTask(discoveryTask);

            directDiscoveryGroup.addTask(arpDiscovery);

        } else {
            arpDiscovery = null;
        }

        // The second discovery phase runs after ARP discovery in the same sequential group. HTTP
        // discovery and hostname query both consume the ARP results.
        directDiscoveryGroup.addTask(discoveryPhaseTwo);

        HTTPDeviceDiscoveryTask httpDeviceDiscovery = null;
        if (scanConfig.isHttpDeviceDiscoveryEnabled()) {
            httpDeviceDiscovery = new HTTPDeviceDiscoveryTask(context, analysisClient, scanConfig, ci.gatewayAddress, arpDiscovery);
            addTask(httpDeviceDiscovery);
            discoveryPhaseTwo.addTask(httpDeviceDiscovery);
        }

        // arpDiscovery is non-null only when ARP discovery is enabled. The second condition keeps
        // the hostname query from receiving null.
        if (scanConfig.isArpHostnameQueryEnabled() && scanConfig.isArpDiscoveryEnabled()) {
            ArpHostnameQueryTask arpQuery = new ArpHostnameQueryTask(context, analysisClient, ci.gatewayAddress, arpDiscovery);
            addTask(arpQuery);
            discoveryPhaseTwo.addTask(arpQuery);
        }

        BroadcastDiscoveryTask broadcastDiscoveryTask = null;
        if (scanConfig.isBroadcastDiscoveryEnabled()) {
            broadcastDiscoveryTask = new BroadcastDiscoveryTask(context, analysisClient, scanConfig);
            addTask(broadcastDiscoveryTask);
            discoveryPhaseOne.addTask(broadcastDiscoveryTask);
        }

        if (scanConfig.isDnsQueryEnabled()) {
            DNSQueryTask dnsQueryTask = new DNSQueryTask(context, analysisClient, scanConfig);
            addTask(dnsQueryTask);
            dnsSerial.addTask(dnsQueryTask);
        }

        if (scanConfig.isRouterHttpEnabled()) {
            RouterHttpTask routerTask = new RouterHttpTask(context, analysisClient, ci.gatewayAddress);
            addTask(routerTask);
            dnsSerial.addTask(routerTask);
        }

        if (scanConfig.isConnectivityCheckEnabled()) {
            ConnectivityCheckTask connectivityTask = new ConnectivityCheckTask(context, analysisClient, scanConfig);
            addTask(connectivityTask);
            dnsSerial.addTask(connectivityTask);
        }

        if (scanConfig.isLocalDevicePingBlasterEnabled()) {
            // Custom IPs are handed to this run and then replaced, so each queued IP is scanned in
            // only one analysis.
            LocalPingBlasterTask localBlaster = new LocalPingBlasterTask(context, analysisClient, scanConfig, ssdpTask, nsdTask, httpDeviceDiscovery, arpDiscovery, broadcastDiscoveryTask, ci.gatewayAddress, customIps);
            // we should not pick up customIPs again, (they were used for this analysis)
            customIps = new ArrayList<>();
            addTask(localBlaster);
            resolvedServicesGroup.addTask(localBlaster);
        }

        // Status fetch and network-map traceroute are skipped when PII stripping is on.
        if (scanConfig.isStatusObjectFetchEnabled() && !scanConfig.isStripPii()) {
            StatusFetchTask statusFetcher = new StatusFetchTask(context, analysisClient, scanConfig, deviceStorage, ssdpTask, nsdTask, httpDeviceDiscovery, statusObjects);
            addTask(statusFetcher);
            resolvedServicesGroup.addTask(statusFetcher);
        }

        if (scanConfig.isWanSoapTaskEnabled()) {
            WanSoapTask wanSoapTask = new WanSoapTask(context, analysisClient, scanConfig, ssdpTask, ci.gatewayAddress);
            addTask(wanSoapTask);
            resolvedServicesGroup.addTask(wanSoapTask);
        }

        if (scanConfig.isTcpPortCheckEnabled()) {
            TcpPortCheckTask portCheckTask = new TcpPortCheckTask(context, analysisClient, scanConfig);
            addTask(portCheckTask);
            portCheckTasks.addTask(portCheckTask);
        }

        if (scanConfig.isUdpPortCheckEnabled()) {
            UdpPortCheckTask portCheckTask = new UdpPortCheckTask(context, analysisClient, scanConfig);
            addTask(portCheckTask);
            portCheckTasks.addTask(portCheckTask);
        }

        if (scanConfig.isUdpSessionTimeoutCheckEnabled()) {
            UdpSessionTimeoutTask udpSessionTimeoutCheckTask = new UdpSessionTimeoutTask(context, analysisClient, scanConfig);
            addTask(udpSessionTimeoutCheckTask);
            portCheckTasks.addTask(udpSessionTimeoutCheckTask);
        }

        if (scanConfig.isMtrTaskEnabled()) {
            MtrTask task = new MtrTask(context, analysisClient, scanConfig);
            addTask(task);
            outerTasks.addTask(task);
        }

        if (scanConfig.isNetworkMapTracerouteEnabled() && !scanConfig.isStripPii()) {
            NetworkMapTracerouteTask task = new NetworkMapTracerouteTask(context, analysisClient, scanConfig);
            addTask(task);
            outerTasks.addTask(task);
        }

        if (scanConfig.isHnapInformationTaskEnabled()) {
            HNAPInformationTask taskHNAP = new HNAPInformationTask(context, analysisClient, scanConfig, ci.gatewayAddress);
            addTask(taskHNAP);
            outerTasks.addTask(taskHNAP);
        }

        final PingBlasterTask pingBlasterCopy = pingBlasterTask;

        // when the inner parallel group has finished, stop the ping blaster after a short delay
        innerParallel.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
            @Override
            public void onResponse(Pair<BaseTask, Boolean> response) {

                // Once DNS and discovery finish, the ping blaster is stopped after 3 seconds, so
                // it does not hold the outer group open.
                final int delay = 3000;

                if (pingBlasterCopy != null) {
                    new Handler().postDelayed(new SafeRunnable() {
                        @Override
                        public void execute() {
                            pingBlasterCopy.cancelAll();
                        }
                    }, delay);
                }
            }
        });

        everythingSerial.run();
    }

    /**
     * finishes the running analysis and notifies the handler
     */
    final synchronized void finishAnalysis(final boolean onDataPersistedImmediately) {

        // This guard makes finishAnalysis idempotent. Terminate, timeout, completion and retry
        // exhaustion can all reach it, but only the first call does any work.
        if (!analysisRunning) {
            return;
        }

        // Both timers are cancelled before the state changes, so a late progress tick cannot call
        // a handler that is about to be nulled.
        mainHandler.removeCallbacks(analysisTimeoutTask);
        mainHandler.removeCallbacks(progressTask);

        analysisRunning = false;
        unregisterWifiReceiver();
        unregisterPowerReceiver();

        resetAnalysisLabel();

        if (analysisHandler != null) {
            analysisClient.finishAnalysis();
            CrashlyticsLog.log("finishAnalysis disconnect() call");
            analysisClient.disconnect();
            analysisHandler.onAnalysisComplete(onDataPersistedImmediately);

            // if a session was created then report complete
            if (analysisId != null) {
                analysisClient.reportComplete();
            }

            // while data is still being sent we hold onto the handler
            // and wait for it to be persisted
            if (apiClient.isSending()) {
                pendingHandlers.add(analysisHandler);
            } else {
                releaseWakeLock();
                analysisHandler.onDataPersisted();
            }
            // The handler is cleared so that a later beginAnalysis sees a different handler and
            // runs its start sequence again.
            analysisHandler = null;
        }
        analysisId = null;
    }

    /**
     * requests an analysis id from the server; the callback starts the analysis tasks
     */
    final synchronized void requestAnalysisSession(final ConnectionInfo ci, final ScanConfig scanConfig, final boolean isFragment) {

        boolean missingFineLocationPermission = false;
        boolean locationServicesDisabled = false;

        // Before API 23 the permission is granted at install, so it is never reported missing.
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingFineLocationPermission = true;
        }

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing or failing LocationManager leaves locationServicesDisabled false.
            locationServicesDisabled = !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        boolean batterySaverOn = false;
        if (Build.VERSION.SDK_INT >= 21) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            batterySaverOn = pm.isPowerSaveMode();
        }

        apiClient.requestAnalysisIdWithFragment(userId, runId, quickScan, false, missingFineLocationPermission, locationServicesDisabled, batterySaverOn, isFragment, analysisLabel, new AnalysisIdCallback(this, ci, scanConfig, isFragment));
    }

    /**
     * convert raw int value to regular IP string
     *
     * @param i raw integer value
     * @return string ip value
     */
    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >>= 8) & 0xFF) + "." + ((i >>= 8) & 0xFF) + "." + ((i >>= 8) & 0xFF);
    }

    /**
     * watch the given task, when it calls back it is removed from the running tasks
     *
     * @param task task being watched for run status
     */
    private void addTask(final BaseTask task) {
        task.addCallback(this.taskResponseCallback);
        this.runningTasks.add(task);
    }

    /**
     * starts the analysis once Wi-Fi is available, retrying every five seconds
     *
     * @param handler handler to deliver notification to host activity
     */
    final synchronized void startAnalysisWithHandler(final GarnoLixAnalysisHandler handler) {

        // A termination that arrives while waiting for Wi-Fi ends the run instead of scheduling
        // another retry.
        if (terminated) {
            finishAnalysis(false);
            return;
        }

        ConnectionInfo ci = ConnectionInfo.fromContext(context);

        // give up after 3 retries unless an analysis is already running
        if (this.retryCount >= 3 && !this.analysisRunning) {
            handler.onErrorNoInternetConnection();
            finishAnalysis(false);
        } else if (ci.ipAddress.equals("0.0.0.0")) {
            Logger.info("GarnoLixApi", "startAnalysis, no internet. mTerminated? " + terminated);
            // wait five seconds and call back, if we're already terminated, finish immediately
            if (terminated) {
                finishAnalysis(false);
            } else {
                mainHandler.postDelayed(new SafeRunnable() {
                    @Override
                    public void execute() {
                        // retryCount is incremented only on the no-Wi-Fi path. startWhenConnected
                        // resets it to 0 for each new run.
                        ++retryCount;
                        startAnalysisWithHandler(handler);
                    }
                }, 5000);
            }
        } else {
            analysisClient.getClientConfig(new AnalysisResponseCallback(this, handler, ci));
        }
    }

    /**
     * start the timeout and progress timers of the analysis session
     */
    private void startAnalysisTimers() {

        mainHandler.removeCallbacks(analysisTimeoutTask);
        mainHandler.removeCallbacks(progressTask);

        analysisTimeoutTask = new SafeRunnable() {
            @Override
            public void execute() {
                String who = "DEV:";
                String message = "mAnalysisTimer TIMEOUT KILL THINGS";
                Logger.error(who, message);
                // On timeout, termination cancels all tasks and finishes with
                // onDataPersistedImmediately true. The wake lock is released here because the
                // persisted path may never run.
                terminateAnalysis("timeout");
                releaseWakeLock();
            }
        };

        progressTask = new SafeRunnable() {
            @Override
            public void execute() {
                if (analysisRunning) {
                    float now = SystemClock.elapsedRealtime() - startTime;
                    // The fraction is elapsed time over the maximum scan time. For example, 135000
                    // ms into a 270000 ms scan gives 0.5, and the second argument is 135.
                    analysisHandler.onAnalysisProgress(now / analysisDurationMillis, (int) (now / 1000f));
                    // The next progress tick is rescheduled with a random 100–500 ms delay. It
                    // stops once analysisRunning is false.
                    mainHandler.postDelayed(progressTask, (int) (100 + Math.random() * 400));
                }
            }
        };

        startTime = SystemClock.elapsedRealtime();
        mainHandler.postDelayed(analysisTimeoutTask, (int) analysisDurationMillis);
        mainHandler.postDelayed(progressTask, 1000);
    }

    /**
     * acquires a partial wake lock while tasks are being completed
     */
    private synchronized void acquireWakeLock() {
        // Only one wake lock is held at a time. A second acquire is a no-op until releaseWakeLock
        // clears the field.
        if (this.wakeLock != null) {
            return;
        }

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Analysis Helps Wake Lock");
            this.wakeLock.acquire();
        } catch (Exception ex) {
            // ignore problems here
        }
    }

    /**
     * releases the wake lock, if held
     */
    private synchronized void releaseWakeLock() {
        if (this.wakeLock == null) {
            return;
        }
        try {
            this.wakeLock.release();
            // The field is cleared only after a successful release. If release throws, the lock
            // stays referenced.
            this.wakeLock = null;
        } catch (Exception ex) {
            // ignore problems here
        }
    }

    /**
     * ensures the client has been created on the server, retrying every three seconds until it has
     */
    private void ensureRegistered() {
        // The per-key flag is persisted, so registration is attempted only until the server first
        // confirms it. Until then it retries every three seconds with no limit.
        if (!deviceStorage.hasCreatedClient(apiKey)) {
            analysisClient.createClient(new GarnoLixCallback<Boolean>() {
                @Override
                public void onResponse(Boolean created) {
                    if (created) {
                        deviceStorage.setHasCreatedClient(apiKey, true);
                    } else {
                        new Handler().postDelayed(new SafeRunnable() {
                            @Override
                            public void execute() {
                                ensureRegistered();
                            }
                        }, 3000);
                    }
                }
            });
        }
    }

    /**
     * builds the self-help URL for the given analysis, or clears it when self help is disabled
     *
     * @param scanConfig current scan configuration
     */
    private void setSelfHelpUrl(ScanConfig scanConfig, String scanId, String runId) {
        if (scanConfig.isSelfHelpEnabled()) {
            selfHelpUrl = ServerSetting.url("https://global.service.example/api/self-help?apiKey=" + apiKey + "&clientId=" + userId.toString() + "&analysisId=" + scanId + "&runId=" + runId);
        } else {
            selfHelpUrl = null;
        }
    }


    final synchronized void beginAnalysis(GarnoLixAnalysisHandler handler, ConnectionInfo connectionInfo, ScanConfig scanConfig, boolean isFragment) {
        // The start sequence runs only for a new handler. A retry reuses the same handler, so it
        // does not re-acquire the wake lock or repeat onAnalysisStarted. The timers and session
        // request still restart each time.
        if (analysisHandler != handler) {
            analysisHandler = handler;
            acquireWakeLock();
            handler.onAnalysisStarted();
            analysisRunning = true;
        }

        // The timeout and the progress denominator follow the scan config's maximum scan time, so
        // progress reaches 1.0 exactly at the timeout.
        analysisDurationMillis = scanConfig.getMaxScanTimeMillis();
        // start timers that fire event if we take too long
        startAnalysisTimers();
        // request a session
        requestAnalysisSession(connectionInfo, scanConfig, isFragment);

    }

    final void postAccountFields(Map<String, String> fields, boolean retry, GarnoLixCallback<Boolean> handler) {
        analysisClient.setUserProperties(fields, new AccountFieldsRetryCallback(this, handler, retry, fields));
    }

    /**
     * reports an event
     *
     * @param event    name of telemetry event
     * @param retry    whether a failed report is sent again after five seconds
     * @param callback method to handle result of request
     */
    final void trackEventWithResult(final String event, final boolean retry, final GarnoLixCallback<Boolean> callback) {

        analysisClient.trackUserEvent(event, new TrackEventRetryCallback(this, callback, retry, event));
    }

    private void setNameInternal(final String firstName, final String lastName, final GarnoLixCallback<Boolean> handler) {

        Map<String, String> map = new HashMap<>();
        map.put("firstName", firstName);
        map.put("lastName", lastName);
        postAccountFields(map, true, handler);
    }


    public void setSpeedTestCallback(GarnoLixCallback<Pair<Double, Double>> handler) {
        speedTestCallback = handler;
    }

    private void setEmailInternal(String email, GarnoLixCallback<Boolean> handler) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);

        postAccountFields(map, true, handler);
    }

    private void registerConnectivityReceiver(Context context) {
        connectivityReceiver = new WifiConnectionReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(connectivityReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(connectivityReceiver, filter);
        }
    }

    private void registerShutdownReceiver(Context context) {
        shutdownReceiver = new ShutdownReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(shutdownReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(shutdownReceiver, filter);
        }
    }

    private void resetAnalysisLabel() {
        // The label is reset to empty rather than null, so the next session request sends an empty
        // label unless a new one is set.
        this.analysisLabel = "";
    }

    final Handler mainHandler = new Handler();

    private synchronized void runAnalysisInternal(final GarnoLixAnalysisHandler handler, final boolean quickScan) {

        // enforce that only 1 analysis session is running at a time
        if (analysisRunning) {
            handler.onErrorAnalysisAlreadyRunning();
            return;
        }

        this.quickScan = quickScan;

        // if we're not on WiFi then we should not be running
        if (ConnectionInfo.fromContext(context).ipAddress.equals("0.0.0.0")) {
            handler.onErrorNoWifi();
            return;
        }

        // location permission is missing, the handler decides whether to stop
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && handler.onMissingLocationPermission()) {
            return;
        }

        // warn about battery saver when requested
        if (Build.VERSION.SDK_INT >= 21) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Battery saver blocks the run only when the host opted in through
            // setCheckForBatterySaver.
            if (pm.isPowerSaveMode() && this.checkBatterySaver) {
                handler.onWarningBatterySaverOn();
                return;
            }
        }

        // location services are off, the handler decides whether to stop
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && handler.onLocationServicesDisabled()) {
                return;
            }
        } catch (Exception ignored) {
            // noop
        }

        new NetworkCheckTask() {
            @Override
            protected void onPostExecute(Boolean connected) {
                if (connected) {
                    startWhenConnected(handler);
                } else {
                    handler.onErrorNoInternetConnection();
                }
            }
        }.execute();
    }

    private synchronized void startWhenConnected(final GarnoLixAnalysisHandler handler) {

        // check that the active network is Wi-Fi or Ethernet
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Only Wi-Fi or Ethernet counts. A cellular-only connection fails even if the internet
        // check passed.
        boolean foundConnection = activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET);

        // if we're not connected then we should not be running
        if (!foundConnection) {
            handler.onErrorNoInternetConnection();
            return;
        }

        // new run id, reset retry count and termination state
        this.runId = UUID.randomUUID().toString();
        this.retryCount = 0;
        this.terminated = false;

        startAnalysisWithHandler(handler);
    }
}
