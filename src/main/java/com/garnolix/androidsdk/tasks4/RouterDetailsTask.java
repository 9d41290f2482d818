/*
 * Finds the router over SSDP, queries its WAN counters with UPnP SOAP requests and reports the
 * answers. performWork starts an SSDP scan, and each single response goes to onRouterDiscovered.
 * That method resolves a control URL against the gateway; when one resolves, it stops the scanner
 * and, for the first router only, calls startCommands. startCommands creates a Volley queue and a
 * list of five commands. sendNextCommand posts them one at a time, and each response or error
 * triggers the next, until the list is empty and the collected results are reported. If the scan's
 * final list arrives and no router was found, the task finishes without sending any query.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.GarnoLixContinuousCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.helpers.ContextHttpStack;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.SsdpScanner;
import com.garnolix.androidsdk.helpers.UpnpHelper;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouterDetailsTask extends ReportingLeafTask {
    /**
     * Filled by the static block with the WAN interface service type and "ssdp:all", and shared by
     * every instance.
     */
    private static Set<String> searchTargets;
    private final RealtimeClient client;
    private final String logTag = "ROUTER_DETAILS_TASK";
    private final String localAddress;
    private final String gateway;
    private RequestQueue requestQueue;
    /**
     * Volatile because it is set in onRouterDiscovered and read in onListResponse, both of which
     * run from scanner callbacks. Once it is set, later discoveries do not restart the commands.
     */
    private volatile boolean routerFound = false;
    /**
     * Overwritten by every response whose control URL resolves. Each request reads whatever value
     * is current when that request is built.
     */
    private String routerUrl;
    private ArrayList<String> pendingCommands;
    private ArrayList<UpnpHelper.UpnpCommandResult> results;
    private SsdpScanner scanner;

    public RouterDetailsTask(Context context, RealtimeClient client, String gateway, String localAddress) {
        super(context, client, "RouterDetailsTask");
        this.client = client;
        this.gateway = gateway;
        this.localAddress = localAddress;
    }

    private void startCommands() {
        results = new ArrayList<>();
        // The queue lives from here until sendNextCommand finishes the task.
        requestQueue = Volley.newRequestQueue(getContext(), new ContextHttpStack(getContext()));

        // Set up the payloads
        pendingCommands = new ArrayList<>();
        pendingCommands.add("GetTotalBytesSent");
        pendingCommands.add("GetTotalBytesReceived");
        pendingCommands.add("GetTotalPacketsSent");
        pendingCommands.add("GetTotalPacketsReceived");
        pendingCommands.add("GetCommonLinkProperties");

        // Send the command
        sendNextCommand();
    }

    private void sendNextCommand() {
        // A cancelled task stops the queue and finishes unsuccessfully, and drops any results
        // collected so far.
        if (isCancelled()) {
            requestQueue.stop();
            finish(false);
            return;
        }
        // Only commands that got a response appear in results, so the reported list holds anywhere
        // from zero to five entries.
        if (pendingCommands.size() == 0) {
            // Send the result
            Log.d(logTag, "Command end. Router size is: " + results.size());
            client.reportRouterDetails(results);
            requestQueue.stop();
            finish(true);
            return;
        }
        // Commands are taken from the end of the list, so they run in reverse order:
        // GetCommonLinkProperties first and GetTotalBytesSent last.
        final String command = pendingCommands.remove(pendingCommands.size() - 1);
        final String soapBody = UpnpHelper.buildSoapRequest("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", command);
        Request<String> stringReq = new StringRequest(Request.Method.POST,
                routerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info("RouterDetailsTask", "onResponse");
                UpnpHelper.UpnpCommandResult singleResult = new UpnpHelper.UpnpCommandResult(
                        command,
                        response,
                        SystemClock.uptimeMillis()
                );
                results.add(singleResult);
                sendNextCommand();
            }
        },
                new Response.ErrorListener() {

                    // An error is neither retried nor recorded; the chain moves on to the next
                    // command.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sendNextCommand();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();

                params.put("Content-Type", "text/xml; charset=\"utf-8\"");
                params.put("User-Agent", "UPnP/1.1");
                // The header names the same service type and command as the SOAP body, quoted, for
                // example "...WANCommonInterfaceConfig:1#GetTotalBytesSent".
                params.put("SOAPAction", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#" + command + "\"");
                params.put("Cache-Control", "no-cache");
                params.put("Pragma", "no-cache");
                params.put("Connection", "close");
                try {
                    // The length must equal the UTF-8 byte count that getBody sends, because both
                    // are computed from the same soapBody.
                    params.put("Content-Length", "" + soapBody.getBytes("UTF-8").length);
                } catch (UnsupportedEncodingException e) {

                }

                return params;
            }

            @Override
            public byte[] getBody() {
                try {
                    return soapBody.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return "".getBytes();
                }
            }
        };
        // Volley retry policy with a 2000 ms timeout, zero retries and a backoff multiplier of 1,
        // so each command gets exactly one attempt.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 1.0f));
        requestQueue.add(stringReq);
    }

    private void onRouterDiscovered(SsdpScanner.SsdpResponse response) {
        Log.d(logTag, "router details single task called");

        // A response whose control URL does not resolve is ignored, and the scan keeps running.
        String controlUrl = UpnpHelper.resolveControlUrl(response, gateway);
        if (controlUrl != null) {
            routerUrl = controlUrl;

            // Stop scanner
            scanner.stop();

            // Start processing
            if (!routerFound) {
                routerFound = true;
                startCommands();
            }
        }
    }

    @Override
    protected void performWork() {
        GarnoLixContinuousCallback<SsdpScanner.SsdpResponse> callback = new GarnoLixContinuousCallback<SsdpScanner.SsdpResponse>() {

            @Override
            public void onListResponse(List<SsdpScanner.SsdpResponse> cachedDevices) {
                // The final list response finishes the task successfully when no router was found;
                // once one was, the router commands finish it after reporting their results.
                if (!routerFound) {
                    finish(true);
                }
            }

            @Override
            public void onSingleResponse(SsdpScanner.SsdpResponse response) {
                onRouterDiscovered(response);
            }
        };

        scanner = new SsdpScanner(getContext(), searchTargets, 30000, 5000, localAddress, callback);
        scanner.startScan();
    }

    static {
        searchTargets = new HashSet<>();
        searchTargets.add("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1");
        searchTargets.add("ssdp:all");
    }
}
