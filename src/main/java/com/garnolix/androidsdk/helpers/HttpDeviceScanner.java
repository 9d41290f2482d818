/*
 * Probes LAN addresses with HTTP GET requests through Volley and collects those whose response
 * body matches a configured regex. start builds the candidate list and sendNextRequest queues one
 * request for each candidate, all while holding the object's lock. Each response or error lowers
 * pendingRequests. When the count reaches zero, the results are delivered. The exception is an
 * error at zero with nothing found: the first time that happens, the whole candidate list is
 * rebuilt and scanned again, and exhausted records that this rerun took place. deliverResults
 * posts through the handler and drops the callback, so results are posted at most once.
 */
package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.ScanConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDeviceScanner {
    private final RequestQueue requestQueue;
    private final ScanConfig settings;
    private final Handler handler;
    private String baseAddress;
    private Set<String> presetAddresses;

    private final int minHost = 1;
    private final int maxHost = 255;

    private GarnoLixCallback<List<HttpDevice>> callback;
    /**
     * Counts requests queued but not yet answered; it is read and changed only under this object's
     * lock.
     */
    private int pendingRequests = 0;
    /**
     * Becomes true at the first zero-pending error with no finds, and from then on the next
     * zero-pending error delivers instead of rescanning.
     */
    private boolean exhausted;
    private List<String> candidates;
    private List<HttpDevice> foundDevices;

    public HttpDeviceScanner(Context context, ScanConfig settings, String baseAddress, Set<String> presetAddresses, GarnoLixCallback<List<HttpDevice>> callback) {
        this.settings = settings;
        this.callback = callback;
        this.handler = GarnoLixCallback.getHandler();
        this.requestQueue = Volley.newRequestQueue(context, new ContextHttpStack(context));
        pendingRequests = 0;
        this.baseAddress = baseAddress;
        this.exhausted = false;
        this.candidates = new ArrayList<>();
        this.foundDevices = new ArrayList<>();
        this.presetAddresses = presetAddresses;
    }

    /**
     * Nulling the callback makes every later call a no-op, so responses that arrive after delivery
     * post nothing.
     */
    private void deliverResults() {
        synchronized (this) {
            if (callback != null) {
                callback.postResponse(handler, foundDevices);
                callback = null;
            }

        }
    }

    /**
     * A non-empty preset set replaces the list. Otherwise the /24 of baseAddress is appended
     * without clearing, which works here because sendNextRequest has already drained the list on
     * every path that calls this.
     */
    private void buildCandidates() {
        if (presetAddresses != null && presetAddresses.size() > 0) {
            candidates.clear();
            candidates.addAll(presetAddresses);

        } else {
            // baseAddress must contain a dot; everything before the last one becomes the subnet
            // prefix.
            int lastDotIndex = baseAddress.lastIndexOf('.');
            String subnetAddress = baseAddress.substring(0, lastDotIndex);
            for (int i = minHost; i <= maxHost; i++) {
                String address = String.format("%1$s.%2$d", subnetAddress, i);
                if (!address.equalsIgnoreCase(baseAddress)) {
                    candidates.add(address);
                }
            }
        }
    }

    /**
     * This takes the head candidate, queues it and then calls itself, so one call queues every
     * candidate with a recursion depth equal to the list size. The response listeners take the
     * same lock, so none of them can lower pendingRequests until the whole batch has been queued,
     * and the count cannot reach zero early.
     */
    private void sendNextRequest() {
        synchronized (this) {
            if (candidates.size() == 0) {
                return;
            }

            final String address = candidates.get(0);
            final String url = String.format("%1$s%2$s%3$s", settings.getHttpDeviceDiscoveryPrefix(), address, settings.getHttpDeviceDiscoveryPath());

            candidates.remove(0);

            Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.info("HTTPDeviceDiscovery", "Hit for: " + url);
                    synchronized (HttpDeviceScanner.this) {
                        Logger.verbose("HTTPDeviceDiscovery", "response", response);
                        // The regex is compiled on each response, and find() accepts a match
                        // anywhere in the body.
                        Pattern p = Pattern.compile(settings.getHttpDeviceDiscoveryRegex());
                        Matcher matcher = p.matcher(response);
                        if (matcher.find()) {
                            Logger.info("HTTPDeviceDiscovery", "Match for: " + url);
                            foundDevices.add(new HttpDeviceScanner.HttpDevice(address));
                        }

                        // On a successful response, reaching zero delivers whether or not anything
                        // matched.
                        pendingRequests--;
                        if (pendingRequests == 0) {
                            deliverResults();
                        }
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            synchronized (HttpDeviceScanner.this) {
                                pendingRequests--;
                                if (pendingRequests == 0) {
                                    // Any find, or a rescan that has already run, ends the scan;
                                    // otherwise the list is rebuilt once and every candidate is
                                    // sent again.
                                    if (foundDevices.size() > 0 || exhausted) {
                                        deliverResults();
                                    } else {
                                        exhausted = true;
                                        buildCandidates();
                                        sendNextRequest();
                                    }
                                }
                            }
                        }
                    });

            int timeoutMillis = (int) settings.getHttpDeviceDiscoveryTimeoutMillis();

            // Zero retries and a backoff multiplier of 1.0 give each candidate one attempt that
            // lasts at most timeoutMillis.
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis,
                    0,
                    1.0F));

            pendingRequests++;
            requestQueue.add(request);
            sendNextRequest();
        }
    }

    public void start() {
        if (settings.getHttpDeviceDiscoveryRegex() == null) {
            // With no regex nothing is scanned, and the empty list is posted at once.
            deliverResults();
        } else {
            buildCandidates();
            sendNextRequest();
        }
    }


    /**
     * Inner class that holds the address whose response matched the regex.
     */
    public class HttpDevice {
        public final String address;
        public HttpDevice(String address) {
            this.address = address;
        }
    }
}
