package com.garnolix.androidsdk.client;

import android.content.Context;
import android.util.Log;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.storage.ClientIdStore;
import com.garnolix.androidsdk.tasks4.DNSQueryTask;
import com.garnolix.androidsdk.tasks4.TcpPortCheckTask;
import com.garnolix.androidsdk.tasks4.UdpPortCheckTask;
import com.garnolix.androidsdk.helpers.ConnectionInfo;
import com.garnolix.androidsdk.helpers.ConnectivityChecker;
import com.garnolix.androidsdk.helpers.HnapHelper;
import com.garnolix.androidsdk.helpers.HttpProbe;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.helpers.SsdpScanner;
import com.garnolix.androidsdk.helpers.Traceroute;
import com.garnolix.androidsdk.helpers.UpnpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * httpApi, clientId and session are used here but not declared here, so they come from BaseClient.
 */
public class RealtimeClient extends  BaseClient {

    /**
     * False by default, so mapIp, maskIps and maskMacs pass every value through unchanged until
     * setMaskingEnabled(true) is called.
     */
    private boolean maskingEnabled;
    private final Pattern ipPattern = Pattern.compile("([1-9][0-9]{0,2}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})");
    private Map<String, String> maskedIpMap = new HashMap<>();
    private Set<String> assignedFakeIps = new HashSet<>();
    /**
     * Session ids whose connect call succeeded. Entries are only added, never removed.
     */
    private Set<String> activeSessions = new HashSet<>();


    /**
     * Null until setSessionId is called. Every enqueue call and the connect callback read it at
     * the moment they run.
     */
    private String sessionId;

    public RealtimeClient(
            Context context,
            ClientIdStore clientIdStore,
            HttpApi httpApi,
            String apiKey,
            UUID clientId
    ) {
        // Passes "RealtimeClient" as the final argument along with the injected dependencies.
        super(context, clientIdStore, httpApi, apiKey, clientId, "RealtimeClient");
    }

    /**
     * Each octet is Math.round(Math.random() * 255), giving 0 to 255. The ends come up half as
     * often as the rest: only draws in [0, 0.5) round to 0 and only [254.5, 255) round to 255.
     */
    private static String randomIp() {
        return String.valueOf(Math.round(Math.random() * 255)) + "." +
                Math.round(Math.random() * 255) + "." +
                Math.round(Math.random() * 255) + "." +
                Math.round(Math.random() * 255);
    }

    private String maskIps(String input) {

        if (!maskingEnabled)
            return input;

        if (input == null)
            return null;

        int loopCount = 0;

        while (loopCount++ < 100) { // stop after 100 passes rather than looping forever
            Matcher matcher = ipPattern.matcher(input);
            if (!matcher.find()) {
                return input;
            }

            // The matcher still walks the string as it was before this pass's replacements. Later
            // matches are found at their old positions, but each replaceAll acts on the updated
            // input.
            do {
                String ip = matcher.group();

                if (assignedFakeIps.contains(ip)) {
                    // an already assigned fake ip is in the text, stop masking
                    return input;
                }

                String fakeIp = mapIp(ip);
                // Every occurrence of this address in the whole string is changed, not only the
                // matched one, but never one that is part of a longer number such as 10.0.0.12.
                input = input.replaceAll("(?<![0-9])" + Pattern.quote(ip) + "(?![0-9])", fakeIp);
            } while (matcher.find());

            // reset the matcher to start over from the beginning of the string after replacing double ips in a single string.
        }

        return input;
    }

    /**
     * Matches six hex pairs with ':' or '-' in any mix, such as "aa-bb:cc-dd:ee-ff", and always
     * writes colon-separated zeros. Unlike maskIps it does not check for null input.
     */
    private String maskMacs(String input) {
        if (!maskingEnabled)
            return input;

        // replace with all zeros
        return input.replaceAll(
                "[0-9A-Fa-f]{2}[:-]" +
                        "[0-9A-Fa-f]{2}[:-]" +
                        "[0-9A-Fa-f]{2}[:-]" +
                        "[0-9A-Fa-f]{2}[:-]" +
                        "[0-9A-Fa-f]{2}[:-]" +
                        "[0-9A-Fa-f]{2}", "00:00:00:00:00:00");
    }

    private String mapIp(String originalIp) {

        if (!maskingEnabled)
            return originalIp;

        if (originalIp == null)
            return null;

        String ret = null;

        while (ret == null) {
            if (maskedIpMap.containsKey(originalIp)) {
                ret = maskedIpMap.get(originalIp);
                break;
            }

            String fake = randomIp();
            if (!assignedFakeIps.contains(fake)) {
                ret = fake;
                maskedIpMap.put(originalIp, ret);
                assignedFakeIps.add(fake);

            }
        }

        return ret;
    }

    /**
     * Keys pass through mapIp, so distinct addresses keep distinct keys, while the MAC values are
     * sent as given. A map with no entries still enqueues an empty "arp-cache-result" object.
     */
    public void reportArpCache(Map<String, String> arpCache) {
        JSONObject obj = new JSONObject();
        JSONObject submission = new JSONObject();

        try {
            for (String ip : arpCache.keySet()) {
                String mac = arpCache.get(ip);
                submission.put(
                        mapIp(ip),
                        mac
                );
            }

            obj.put("arp-cache-result", submission);

        } catch (JSONException e) {}

        // Enqueued even if a put above threw. In that case the payload holds only what was added
        // before the exception.
        httpApi.enqueueObjectCommand(
                "arp-cache-result",
                clientId,
                sessionId,
                obj,
                null
        );
    }

    /**
     * Each result is serialised by its own toJson and sent without masking.
     */
    public void reportConnectivityCheck(List<ConnectivityChecker.TargetResult> results) {

        JSONArray submission = new JSONArray();

        for (ConnectivityChecker.TargetResult res : results) {
            submission.put(res.toJson());
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("connectivity-check-result-list", submission);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "connectivity-check-result",
                clientId,
                sessionId,
                obj,
                null
        );

    }

    /**
     * Delegates to httpApi with this client's id. The callback receives the outcome.
     */
    public void createClient(GarnoLixCallback<Boolean> callback) {
        this.httpApi.createClient(
                this.clientId,
                callback
        );
    }

    /**
     * hostname and ip are sent as given, without mapIp.
     */
    public void reportDnsResult(String hostname, String ip, String customDnsServer, String expectedReverse) {

        JSONObject response = new JSONObject();
        try {
            response.put("dns-hostname", hostname);
            response.put("dns-result", ip);

            // The two optional keys are left out entirely when their argument is null.
            if (customDnsServer != null) {
                response.put("dns-custom-server", customDnsServer);
            }

            if (expectedReverse != null) {
                response.put("dns-expected-reverse-result", expectedReverse);
            }
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "dns-result",
                clientId,
                sessionId,
                response,
                null
        );
    }

    public void reportDnsQuery(DNSQueryTask.QueryResult result) {
        JSONObject data = new JSONObject();
        try {
            data.put("dns-query-result", result.toJson());
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "dns-query-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * Quietly does nothing when there is no session or no rpc channel. Otherwise it fires the
     * event with an empty argument list and no reply.
     */
    public void finishAnalysis() {
        if (session == null || session.rpc == null)
            return;

        session.rpc.sendEvent("finish-analysis", new ArrayList<Object>() );
    }

    /**
     * Sends sessionId and an {ip, port} object as the two RPC parameters. The callback gets true
     * only when the first response element is Boolean true.
     */
    public void identifyDevice(String ip, int port, final GarnoLixCallback<Boolean> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ip", ip);
            payload.put("port", port);

            List<Object> params = new ArrayList<>();
            params.add(sessionId);
            params.add(payload);



            // This call has no null guard on session, unlike finishAnalysis.
            session.rpc.sendRequest("identify", params, new GarnoLixCallback<List<Object>>() {
                @Override
                public void onResponse(List<Object> response) {
                    // An empty response or a non-Boolean first element both count as false rather
                    // than an error.
                    if (response.size() == 0) {
                        callback.onResponse(false);
                    } else if (!(response.get(0) instanceof Boolean)){
                        callback.onResponse(false);
                    } else {
                        callback.onResponse((Boolean)response.get(0));
                    }
                }
            });

        } catch (JSONException e) {
            // If building the payload throws, the request is never sent and the callback is never
            // invoked.
            e.printStackTrace();
        }
    }

    public void getClientConfig(GarnoLixCallback<JSONObject> callback) {
        this.httpApi.getClientConfig(callback);
    }

    /**
     * Sends no parameters. The callback gets the raw response list, and this method does not
     * interpret it.
     */
    public void getUdpHostAndPort(GarnoLixCallback<List<Object>> callback) {

        ArrayList<Object> params = new ArrayList<>();
        session.rpc.sendRequest("get-udp-host-and-port-for-session-test", params, callback);
    }

    /**
     * True only for ids added by a successful connect call on this instance.
     */
    public boolean isSessionActive(String testSessionId) {
        return activeSessions.contains(testSessionId);
    }

    public void reportHnapResults(String hostname, List<HnapHelper.HnapResult> results) {

        JSONObject data = new JSONObject();
        JSONArray resultsArr = new JSONArray();

        try {
            for (HnapHelper.HnapResult r : results) {
                resultsArr.put(r.toJson());
            }

            data.put("hnap-results-ip", mapIp(hostname));
            data.put("hnap-results", resultsArr);

        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "hnap-results",
                clientId,
                sessionId,
                data,
                null
        );
    }

    public void reportIpToHostname(Map<String, List<String>> results) {

        JSONObject data = new JSONObject();
        JSONObject resultsObj = new JSONObject();

        try {

            for(String ip : results.keySet()) {
                JSONArray names = new JSONArray();
                for (String name : results.get(ip)) {
                    names.put(name);
                }
                // Only the address keys are masked. Every hostname in each list is copied
                // unchanged, in list order.
                resultsObj.put(mapIp(ip), names);
            }

            data.put("ip-to-hostname-result", resultsObj);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "ip-to-hostname-result",
                clientId,
                sessionId,
                data,
                null
        );

    }

    /**
     * host is masked. Each round-trip value is unboxed to int as it is copied, in the order given.
     */
    public void reportLocalPingBlaster(String host, String mac, boolean isTcp, List<Integer> rtts) {
        JSONObject data = new JSONObject();
        JSONArray resultsArr = new JSONArray();

        for (int res : rtts) {
            resultsArr.put(res);
        }

        try {
            data.put("local-device-ping-blaster-target", mapIp(host));
            data.put("local-device-ping-blaster-result", resultsArr);
            data.put("local-device-ping-blaster-is-tcp", isTcp);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "local-device-ping-blaster-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * Copies every entry as a number under its own key, without masking.
     */
    public void reportLocation(Map<String, Double> loc) {
        JSONObject submission = new JSONObject();
        try {
            for (String key : loc.keySet()) {
                submission.put(key, loc.get(key));
            }
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "location-result",
                clientId,
                sessionId,
                submission,
                null
        );
    }

    public void handleNoOp() {}

    /**
     * Each TXT value is stored under its own key in a nested object, alongside the service fields.
     */
    public void reportMdnsQuery(NsdWrapper.NsdService service) {

        JSONObject data = new JSONObject();
        JSONObject txtObj = new JSONObject();
        try {

            // TXT record values are copied unmasked; only service.host (the IP) goes through mapIp.
            for(String txtKey : service.attributes.keySet()) {
                txtObj.put(txtKey, service.attributes.get(txtKey));
            }
            data.put("mdns-query-result-ip", mapIp(service.host));
            data.put("mdns-query-result-hostname", service.address);
            data.put("mdns-query-result-service-name", service.instanceName);
            data.put("mdns-query-result-service-type", service.serviceType);
            data.put("mdns-query-result-txt-records", txtObj);

        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "mdns-query-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    public void reportMtrResult(Traceroute.TraceResult result) {
        JSONObject data = new JSONObject();
        try {
            data.put("mtr-result", result.toJson());
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "mtr-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * ip, hostname and the hop strings are all sent as given, without mapIp.
     */
    public void reportNetworkMapTraceroute(String ip, String hostname, List<String> hops) {

        JSONObject data = new JSONObject();
        JSONArray hopsArr = new JSONArray();
        try {
            for (String hop : hops) {
                hopsArr.put(hop);
            }
            data.put("network-map-traceroute-result-ip", ip);
            data.put("network-map-traceroute-result-name", hostname);
            data.put("network-map-traceroute-result-traceroute", hopsArr);

        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "network-map-traceroute-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * Asks the server over the session to open the given port for a test. The callback receives
     * the raw response list.
     */
    public void openTcpPortForTest(int port, GarnoLixCallback<List<Object>> callback) {

        ArrayList<Object> params = new ArrayList<>();
        params.add(port);

        session.rpc.sendRequest("open-tcp-port-for-test", params, callback);
    }

    /**
     * Same request shape as openTcpPortForTest, under the UDP method name.
     */
    public void openUdpPortForTest(int port, GarnoLixCallback<List<Object>> callback) {

        ArrayList<Object> params = new ArrayList<>();
        params.add(port);

        session.rpc.sendRequest("open-udp-port-for-test", params, callback);
    }

    /**
     * target is sent as given, unlike reportLocalPingBlaster, which masks its host.
     */
    public void reportPingBlaster(String target, boolean isTcp, List<Integer> rtts) {

        JSONObject data = new JSONObject();
        JSONArray resultsArr = new JSONArray();

        for (int res : rtts) {
            resultsArr.put(res);
        }

        try {
            data.put("ping-blaster-target", target);
            data.put("ping-blaster-result", resultsArr);
            data.put("ping-blaster-is-tcp", isTcp);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "ping-blaster-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * Goes straight to httpApi with the client id. The session id is not involved.
     */
    public void setUserProperties(Map<String, String> userProperties, final GarnoLixCallback<Boolean> callback) {

        this.httpApi.setUserProperties(
                clientId,
                userProperties,
                callback
        );
    }

    /**
     * Sends the status code, headers and body under "http-result", plus the masked host under
     * "http-result-ip".
     */
    public void reportHttpResult(HttpProbe.HttpResponse response) {

        JSONObject data = new JSONObject();
        JSONObject resultObj = new JSONObject();
        JSONObject headersObj = new JSONObject();

        try {

            // Header names and values are copied without IP or MAC masking.
            for (String k : response.headers.keySet()) {
                headersObj.put(k, response.headers.get(k));
            }

            resultObj.put("resultCode", response.code);
            resultObj.put("headerObj", headersObj);

            // IPs are masked before MACs. With masking off, both calls return the body unchanged.
            resultObj.put("bodyString", maskMacs(maskIps(response.body)));

            data.put("http-result-ip", mapIp(response.host));
            data.put("http-result", resultObj);

        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "http-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * The payload is an empty object; the command name alone carries the event.
     */
    public void reportBatterySaverToggled() {
        JSONObject data = new JSONObject();

        httpApi.enqueueObjectCommand(
                "battery-saver-toggled",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * Only the address is masked. port is stored as a string and data is stored exactly as passed.
     */
    public void reportBroadcast(String ip, String port, String data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("broadcast-result-ip", mapIp(ip));
            obj.put("broadcast-result-port", port);
            obj.put("broadcast-result-base64-data", data);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "broadcast-result",
                clientId,
                sessionId,
                obj,
                null
        );
    }

    /**
     * This is the one report here sent through enqueueArrayCommand. The results go as a bare array
     * rather than wrapped in an object key.
     */
    public void reportRouterDetails(List<UpnpHelper.UpnpCommandResult> results) {

        JSONArray submission = new JSONArray();

        for (UpnpHelper.UpnpCommandResult res : results) {
            submission.put(res.toJson());
        }

        httpApi.enqueueArrayCommand(
                "RouterDetailsTask",
                clientId,
                sessionId,
                submission,
                null
        );
    }

    /**
     * b is the byte count and time the caller's timestamp. Both are stored as given.
     */
    public void reportSocketBytesReceived(int b, long time) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("socket-connection-bytes-received", b);
            payload.put("socket-connection-bytes-received-timestamp", time);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "socket-connection-bytes-received-result",
                clientId,
                sessionId,
                payload,
                null
        );
    }

    /**
     * Mirrors reportSocketBytesReceived under the "sent" keys.
     */
    public void reportSocketBytesSent(int b, long time) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("socket-connection-bytes-sent", b);
            payload.put("socket-connection-bytes-sent-timestamp", time);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "socket-connection-bytes-sent-result",
                clientId,
                sessionId,
                payload,
                null
        );
    }

    /**
     * The raw response text is stored unmasked, together with the command and timestamp.
     */
    public void reportUpnpCommand(String command, String rawData, long timestamp) {
        JSONObject upnpData = new JSONObject();
        try {
            upnpData.put("upnp-command-result-command", command);
            upnpData.put("upnp-command-result-response", rawData);
            upnpData.put("upnp-command-result-timestamp", timestamp);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "upnp-command-result",
                clientId,
                sessionId,
                upnpData,
                null
        );
    }

    /**
     * Sends only the special-character set and the length, with no session id and no callback.
     */
    public void sendWifiPasswordDetails(Set<String> specialCharacters, int passwordLength) {
        httpApi.requestWifiPasswordDetails(
                clientId,
                specialCharacters,
                passwordLength,
                null
        );
    }

    /**
     * Takes effect for every report enqueued after this call, and for any connect response that
     * arrives afterwards.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMaskingEnabled(boolean maskingEnabled) {
        this.maskingEnabled = maskingEnabled;
    }

    public void reportSpeedProgress(Double download, Double upload) {
        Log.d("SpeedProgress", "Download speed: " + download + " Upload Speed " + upload);

        JSONObject data = new JSONObject();
        try {
            // On Android, JSONObject.put with a null value removes the key, so a null speed simply
            // leaves "down" or "up" out.
            data.put("down", download);
            data.put("up", upload);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "speed-test-task-progress",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * The caller's object is nested unchanged under "speed-test-result".
     */
    public void reportSpeedResult(JSONObject data) {
        JSONObject submission = new JSONObject();

        try {
            submission.put("speed-test-result", data);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "speed-test-result",
                clientId,
                sessionId,
                submission,
                null
        );
    }

    /**
     * Sends one command per response, in list order, and then one completion command. The server
     * sees the completion only after all the results.
     */
    public void reportSsdpResults(List<SsdpScanner.SsdpResponse> ssdpResults, String routerIp) {
        for (SsdpScanner.SsdpResponse res : ssdpResults) {
            JSONObject submission = new JSONObject();
            try {
                JSONObject resultPayload = res.toJson();
                // If toJson has no "query" string, getString throws here before the nested put. An
                // empty object is then still enqueued for that response.
                resultPayload.put("query", maskMacs(maskIps(resultPayload.getString("query"))));

                submission.put("ssdp-query-result", resultPayload);
            } catch (JSONException e) {}

            httpApi.enqueueObjectCommand(
                    "ssdp-query-result",
                    clientId,
                    sessionId,
                    submission,
                    null
            );
        }

        JSONObject submission = new JSONObject();

        // After submitting all the ssdp results wrap it up
        try {
            submission.put("router-ip", mapIp(routerIp));
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "ssdp-query-complete", // signals that all results are sent
                clientId,
                sessionId,
                submission,
                null
        );
    }

    /**
     * Wraps the caller's callback so a successful connect first records the session id, then
     * forwards the same Boolean.
     */
    @Override
    public void connect(GarnoLixCallback<Boolean> callback) {
        super.connect(new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (response) {
                    // The sessionId recorded is the one set when the response arrives, not the one
                    // set when connect was called.
                    activeSessions.add(sessionId);
                }

                callback.onResponse(response);
            }
        });
    }

    /**
     * name, body and path are stored as given; body is not passed through maskIps.
     */
    public void reportStatusObject(String name, String body, String path) {
        JSONObject data = new JSONObject();
        try {
            data.put("status-object-result-name", name);
            data.put("status-object-result-body", body);
            data.put("status-object-result-path", path);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "status-object-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * Records a named task and its state string, both unchanged.
     */
    public void reportTaskState(String name, String state) {
        JSONObject data = new JSONObject();
        try {
            data.put("task-state-result-name", name);
            data.put("task-state-result-state", state);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "task-state-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * The host is masked through mapIp; the identifier payload is stored unchanged.
     */
    public void reportTcpDeviceIdentification(String hostname, String payload) {
        JSONObject data = new JSONObject();
        try {
            data.put("tcp-device-identification-result-host", mapIp(hostname));
            data.put("tcp-device-identification-result-identifier", payload);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "tcp-device-identification-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    /**
     * Copies the port and the two flags from the result, with no masking.
     */
    public void reportTcpPortCheck(TcpPortCheckTask.TcpPortResult result) {
        JSONObject data = new JSONObject();
        try {
            data.put("tcp-port-check-result-port", result.port);
            data.put("tcp-port-check-result-can-open", result.open);
            data.put("tcp-port-check-result-can-communicate", result.communicated);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "tcp-port-check-result",
                clientId,
                sessionId,
                data,
                null
        );
    }

    public void reportTracerouteResult(String host, String traceroute) {
        JSONObject submission = new JSONObject();

        try {
            submission.put("traceroute-hostname", host);
            submission.put("traceroute-result", traceroute);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "traceroute-result",
                clientId,
                sessionId,
                submission,
                null
        );
    }

    /**
     * Delegates to httpApi with this client's id and the event name. The session id is not sent.
     */
    public void trackUserEvent(String eventName, GarnoLixCallback<Boolean> callback) {
        this.httpApi.trackUserEvent(
                this.clientId,
                eventName,
                callback
        );
    }

    public void reportUdpPortCheck(UdpPortCheckTask.UdpPortResult result) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("udp-port-check-result-port", result.port);
            // The result's open field is what is sent under the "can-communicate" key.
            obj.put("udp-port-check-result-can-communicate", result.open);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "udp-port-check-result",
                clientId,
                sessionId,
                obj,
                null
        );
    }

    public void handleUdpNoOp() {
        // intentionally left blank
    }

    /**
     * All four values are stored as given under their own keys.
     */
    public void reportUdpSessionTimeout(int port, int timeoutInSeconds, boolean didCommunicate, int timeoutConstraint) {

        JSONObject payload = new JSONObject();
        try {
            payload.put("udp-session-timeout-port", port);
            payload.put("udp-session-timeout", timeoutInSeconds);
            payload.put("udp-session-timeout-can-communicate", didCommunicate);
            payload.put("udp-session-timeout-max-timeout", timeoutConstraint);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "udp-session-timeout-result",
                clientId,
                sessionId,
                payload,
                null
        );
    }

    /**
     * Builds one JSON entry per known network plus a separate entry for the primary network. The
     * same masking steps are applied to both, and both go out in a single command.
     */
    public void reportWifiInformation(ConnectionInfo c) {

        JSONArray resultsArr = new JSONArray();

        List<ConnectionInfo.WifiEntry> allResults = c.getNetworks();
        for (ConnectionInfo.WifiEntry entry : allResults) {
            JSONObject resultObj = entry.toJson();
            if (resultObj.has("ipAddress")) {
                try {
                    resultObj.put(
                            "ipAddress",
                            mapIp(
                                    resultObj.optString("ipAddress", null)
                            )
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // DO NOT INCLUDE PRIVATE IP ADDR IN REQUEST
            if (resultObj.has("dnsServerList")) {
                resultObj.remove("dnsServerList");
            }

            if (resultObj.has("gatewayIpAddress")) {
                try {
                    resultObj.put(
                            "gatewayIpAddress",
                            mapIp(
                                    resultObj.optString("gatewayIpAddress", null)
                            )
                    );
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            resultsArr.put(resultObj);
        }

        JSONObject payload = new JSONObject();
        try {
            // getPrimaryNetwork() must not return null, or toJson() throws outside the
            // JSONException handler.
            JSONObject connected = c.getPrimaryNetwork().toJson();
            // Repeats the per-entry steps for the primary network: address and gateway are masked,
            // and the DNS list is dropped below.
            if (connected.has("ipAddress")) {
                try {
                    connected.put(
                            "ipAddress",
                            mapIp(
                                    connected.optString("ipAddress", null)
                            )
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (connected.has("gatewayIpAddress")) {
                try {
                    connected.put(
                            "gatewayIpAddress",
                            mapIp(
                                    connected.optString("gatewayIpAddress", null)
                            )
                    );
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // DO NOT INCLUDE PRIVATE IP ADDR IN REQUEST
            if (connected.has("dnsServerList")) {
                connected.remove("dnsServerList");
            }

            payload.put("connected-result", connected);
            payload.put("all-results", resultsArr);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "wifi-information-result",
                clientId,
                sessionId,
                payload,
                null
        );
    }

    /**
     * type and bundle are sent as given.
     */
    public void reportDebugAttachment(String type, String bundle) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", type);
            payload.put("bundle", bundle);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "debug-attachment",
                clientId,
                sessionId,
                payload,
                null
        );
    }

    /**
     * Sends an empty object and passes a callback that ignores the reply, unlike the other
     * reports, which pass null.
     */
    public void reportComplete() {
        httpApi.enqueueObjectCommand(
                "complete",
                clientId,
                sessionId,
                new JSONObject(),
                new GarnoLixCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }
        );
    }

    /**
     * The reason string is sent unchanged.
     */
    public void reportAnalysisTerminated(String reason) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("analysis-terminated-reason", reason);
        } catch (JSONException e) {}

        httpApi.enqueueObjectCommand(
                "analysis-terminated",
                clientId,
                sessionId,
                payload,
                null
        );
    }
}
