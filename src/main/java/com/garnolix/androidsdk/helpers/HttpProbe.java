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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Performs one GET at a time through Volley and ContextHttpStack. It reports host, status, headers
 * and body, or null on any error.
 */
public class HttpProbe {
    public class HttpResponse {
        public final String host, body;
        public final int code;
        public final Map<String, String> headers;
        public HttpResponse(String host, int code, Map<String, String> headers, String body) {
            this.host = host;
            this.code = code;
            this.headers = headers;
            this.body = body;
        }
    }
    private Map<String, String> responseHeaders;
    private int statusCode;
    private boolean busy = false;
    private final RequestQueue queue;
    public HttpProbe(Context context) {
        this.queue = Volley.newRequestQueue(context, new ContextHttpStack(context));
    }
    synchronized public void fetch(final String url, final GarnoLixCallback<HttpResponse> callback) {
        // Only one fetch may be in flight per instance. busy is cleared in both the success and
        // error listeners.
        if (busy) throw new RuntimeException("Can only run once at a time");
        final Handler handler = GarnoLixCallback.getHandler();
        // Reset so values from an earlier request cannot leak into this one.
        responseHeaders = null;
        statusCode = 0;
        busy = true;
        Request<String> req = new StringRequest(
            Request.Method.GET,
            url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String body) {
                    busy = false;
                    URL host = null;
                    try {
                        host = new URL(url);
                    } catch (MalformedURLException e) {
                    }
                    callback.postResponse(
                            handler,
                            new HttpResponse(
                                host != null ? host.getHost() : "",
                                statusCode,
                                responseHeaders,
                                body
                    ));
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    busy = false;
                    // Volley sends non-2xx statuses and timeouts here, so the caller sees null for
                    // all of them.
                    callback.postResponse(handler, null);
                }
            }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // parseNetworkResponse runs before the success listener. StringRequest passes only
                // the body to the listener, so status and headers are captured into fields here.
                statusCode = response.statusCode;
                responseHeaders = response.headers;
                return super.parseNetworkResponse(response);
            }
        };
        // Timeout of 5000 ms, one retry, and a backoff multiplier of 0 so the retry keeps the same
        // 5 s timeout. The worst case is about 10 s.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 0.0F));
        this.queue.add(req);
    }

}
