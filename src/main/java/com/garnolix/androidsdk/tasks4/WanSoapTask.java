package com.garnolix.androidsdk.tasks4;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.ContextHttpStack;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.UpnpHelper;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Finds the gateway's WAN common interface control URL from SSDP results and repeatedly queries
 * its traffic counters over SOAP.
 */
public class WanSoapTask extends ReportingLeafTask {
    private final ScanConfig config;
    private final SsdpTask discovery;
    private final RequestQueue requestQueue;
    private ArrayList<String> pendingActions;
    private String controlUrl;
    private int attempts = 0;
    private final RealtimeClient client;
    private final String hostName;

    public WanSoapTask(Context context, RealtimeClient client, ScanConfig config, SsdpTask discovery, String hostName) {
        super(context, client, "WANSOAPTask");
        requestQueue = Volley.newRequestQueue(context, new ContextHttpStack(context));
        this.config = config;
        this.client = client;
        this.discovery = discovery;
        this.hostName = hostName;
    }

    /**
     * Builds an argument-less SOAP request for one action of the given service type.
     */
    private String buildSoapEnvelope(String serviceType, String action) {
        StringBuilder envelope = new StringBuilder();
        envelope.append("<?xml version=\"1.0\"?>");
        envelope.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        envelope.append("<s:Body>");
        envelope.append("<u:" + action + " xmlns:u=\"" + serviceType + "\">");
        envelope.append("</u:" + action + ">");
        envelope.append("</s:Body>");
        envelope.append("</s:Envelope>");
        return envelope.toString();
    }

    /**
     * Returns the controlURL of the first service whose serviceType contains
     * "WANCommonInterfaceConfig", or null if there is none or parsing fails.
     */
    private String parseControlUrl(final String body) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(body));
            String controlURL = null;
            boolean correctServiceType = false;
            boolean insideService = false;
            int eventType = xpp.getEventType();
            Stack<String> tags = new Stack<String>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equalsIgnoreCase("service")) {
                        insideService = true;
                    }
                    tags.push(name);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The service's fields are cleared on each closing service tag so a controlURL
                    // from another service is never paired with this type.
                    if (insideService && name.equalsIgnoreCase("service")) {
                        if (correctServiceType && controlURL != null) {
                            return controlURL;
                        }
                        insideService = false;
                        correctServiceType = false;
                        controlURL = null;
                    }
                    tags.pop();
                } else if (eventType == XmlPullParser.TEXT) {
                    // The text belongs to the innermost open tag; text outside any tag would make
                    // peek throw on an empty stack.
                    if ((tags.peek() != null) && tags.peek().equalsIgnoreCase("serviceType")) {
                        if (insideService && xpp.getText().contains("WANCommonInterfaceConfig")) {
                            correctServiceType = true;
                        }
                    } else if ((tags.peek() != null) && tags.peek().equalsIgnoreCase("controlURL")) {
                        controlURL = xpp.getText().trim();
                    }
                }
                eventType = xpp.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One round queries five counters; each call to this method counts as one attempt toward the
     * maximum.
     */
    private void startSoapRequests() {
        pendingActions = new ArrayList<String>();
        pendingActions.add("GetTotalBytesSent");
        pendingActions.add("GetTotalBytesReceived");
        pendingActions.add("GetTotalPacketsSent");
        pendingActions.add("GetTotalPacketsReceived");
        pendingActions.add("GetCommonLinkProperties");
        attempts += 1;
        sendNextSoapRequest();
    }

    private void sendNextSoapRequest() {
        if (isCancelled()) {
            finish(false);
            return;
        }
        Logger.info("WANSOAPTask", "performNextSOAPRequest");
        if (pendingActions.size() == 0) {
            // After a round, another is scheduled after the query delay until the maximum number
            // of attempts is reached; then the task succeeds.
            if (attempts < config.getWanSoapMaxQueries()) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startSoapRequests();
                    }
                }, config.getWanSoapQueryDelayMillis());
            } else {
                finish(true);
            }
            return;
        }

        // Actions are taken from the end, so GetCommonLinkProperties is sent first and
        // GetTotalBytesSent last.
        final String action = pendingActions.remove(pendingActions.size() - 1);

        if (action.equalsIgnoreCase("GetTotalBytesSent")) {
            // The app's own socket byte counts are recorded next to the request times, so router
            // totals can be compared with local traffic.
            getRealtimeClient().reportSocketBytesSent(getRealtimeClient().getBytesSent(), SystemClock.uptimeMillis());
        } else if (action.equalsIgnoreCase("GetTotalBytesReceived")) {
            getRealtimeClient().reportSocketBytesReceived(getRealtimeClient().getBytesReceived(), SystemClock.uptimeMillis());
        }

        final String baseServiceType = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

        final String envelope = UpnpHelper.buildSoapRequest(baseServiceType, action);
        Request<String> sr = new StringRequest(Request.Method.POST, controlUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Logger.info("WANSOAPTask", "onResponse");
                client.reportUpnpCommand(action, response, SystemClock.uptimeMillis());
                if (action.equalsIgnoreCase("GetTotalBytesSent")) {
                    getRealtimeClient().reportSocketBytesSent(getRealtimeClient().getBytesSent(), SystemClock.uptimeMillis());
                } else if (action.equalsIgnoreCase("GetTotalBytesReceived")) {
                    getRealtimeClient().reportSocketBytesReceived(getRealtimeClient().getBytesReceived(), SystemClock.uptimeMillis());
                }
                sendNextSoapRequest();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error skips only this action; the round continues with the next one.
                sendNextSoapRequest();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                try {
                    new URL(controlUrl);
                } catch (MalformedURLException e) {

                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "text/xml; charset=\"utf-8\"");
                params.put("User-Agent", "UPnP/1.1");
                params.put("SOAPAction", "\"" + baseServiceType + "#" + action + "\"");
                params.put("Cache-Control", "no-cache");
                params.put("Pragma", "no-cache");
                params.put("Connection", "close");
                try {
                    params.put("Content-Length", "" + envelope.getBytes("UTF-8").length);
                } catch (UnsupportedEncodingException e) {

                }
                return params;
            }

            @Override
            public byte[] getBody() {
                try {
                    return envelope.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return "".getBytes();
                }
            }
        };
        // Each request times out after 2000 ms with no retries.
        sr.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 1.0f));
        requestQueue.add(sr);
    }

    @Override
    protected void performWork() {
        // Uses only a device whose location host matches hostName and whose description mentions
        // the WAN service. Without SSDP (no task, or no devices) there is none.
        if (discovery != null) {
            controlUrl = UpnpHelper.findControlUrl(discovery.getDevices(), hostName);
        }
        if (controlUrl != null) {
            if (config.getWanSoapTaskInitialDelayMillis() > 0) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startSoapRequests();
                    }
                }, config.getWanSoapTaskInitialDelayMillis());
            } else {
                startSoapRequests();
            }
        } else {
            // No matching device is not an error; the task completes successfully with no queries.
            finish(true);
        }
    }
}
