package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.ScanConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches every configured connectivity check URL at once; a check succeeds when its body
 * contains the check's success match. Reports once, after the last check has ended.
 */
public class ConnectivityChecker {
    private final RequestQueue requestQueue;
    private final List<ScanConfig.ConnectivityCheck> checks;
    private final int timeoutMillis;
    private final int retries;
    private final GarnoLixCallback<List<TargetResult>> callback;
    private final Handler handler;
    private final List<TargetResult> results = new ArrayList<>();

    public ConnectivityChecker(Context context, List<ScanConfig.ConnectivityCheck> checks, int timeoutMillis, int retries, GarnoLixCallback<List<TargetResult>> callback) {
        this.requestQueue = Volley.newRequestQueue(context, new ContextHttpStack(context));
        this.checks = checks;
        this.timeoutMillis = timeoutMillis;
        this.retries = retries;
        this.callback = callback;
        this.handler = GarnoLixCallback.getHandler();
    }

    private synchronized void addResult(TargetResult result) {
        results.add(result);
        if (results.size() == checks.size()) {
            callback.postResponse(handler, results);
        }
    }

    public void start() {
        if (checks.size() == 0) {
            callback.postResponse(handler, results);
            return;
        }
        for (final ScanConfig.ConnectivityCheck check : checks) {
            final long start = System.currentTimeMillis();
            final int[] status = {-1};
            Request<String> request = new StringRequest(Request.Method.GET, check.url, new Response.Listener<String>() {
                @Override
                public void onResponse(String body) {
                    boolean success = body != null && body.contains(check.successMatch);
                    addResult(new TargetResult(check.location, check.url, success, status[0], System.currentTimeMillis() - start));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                    addResult(new TargetResult(check.location, check.url, false, code, System.currentTimeMillis() - start));
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    status[0] = response.statusCode;
                    return super.parseNetworkResponse(response);
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, retries, 1.0F));
            request.setShouldCache(false);
            requestQueue.add(request);
        }
    }

    public static class TargetResult {
        public final String location;
        public final String url;
        public final boolean success;
        /**
         * The HTTP status, or -1 when no response arrived.
         */
        public final int statusCode;
        public final long durationMillis;

        public TargetResult(String location, String url, boolean success, int statusCode, long durationMillis) {
            this.location = location;
            this.url = url;
            this.success = success;
            this.statusCode = statusCode;
            this.durationMillis = durationMillis;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("connectivity-check-location", location);
                obj.put("connectivity-check-url", url);
                obj.put("connectivity-check-success", success);
                obj.put("connectivity-check-status-code", statusCode);
                obj.put("connectivity-check-duration-millis", durationMillis);
            } catch (JSONException e) {}
            return obj;
        }
    }
}
