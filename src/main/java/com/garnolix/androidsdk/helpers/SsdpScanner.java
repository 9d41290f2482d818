/*
 * Discovers devices over SSDP: it multicasts M-SEARCH requests, gathers replies for a fixed time,
 * downloads the description each reply points to, and delivers the results as SsdpResponse
 * objects. startScan runs a listening thread and a timer. When the timer fires, onScanFinished
 * closes the socket, drops duplicate replies and fetches each distinct location with Volley.
 * deliverResults then runs when all fetches end or fetchTimeoutMs passes, whichever comes first.
 * The constructor decides the mode: a one-shot callback receives only the final list, while a
 * continuous callback also receives each reply with its document as soon as it is fetched.
 */
package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.GarnoLixContinuousCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SsdpScanner
{
    /**
     * Interface address used for multicast sending and joining; null keeps the system default.
     */
    private final String localAddress;

    private final int scanDurationMs;
    private final int fetchTimeoutMs;
    private final RequestQueue requestQueue;
    private final Collection<String> searchTargets;
    private MulticastSocket multicastSocket;

    /**
     * Bounds the XML fetch phase; it is created only when the scan received replies.
     */
    private Timer finishTimer;

    /**
     * responses holds raw reply texts and pendingLocations the distinct LOCATION URLs to fetch.
     * seenUsns holds the USN-plus-location keys already kept, and the two maps store each
     * location's fetched body or error text.
     */
    private HashSet<String> responses;
    private HashSet<String> pendingLocations;
    private HashSet<String> seenUsns;
    private HashMap<String, String> xmlByLocation;
    private HashMap<String, String> errorByLocation;
    private GarnoLixCallback<List<SsdpResponse>> callback;
    private GarnoLixContinuousCallback<SsdpResponse> continuousCallback;
    /**
     * Only the handler that matches the chosen callback is set; the other stays null.
     */
    private final Handler callbackHandler;
    private final Handler continuousHandler;

    /**
     * One-shot mode: results arrive once, as a list, on the GarnoLixCallback handler.
     */
    public SsdpScanner(Context context, Collection<String> searchTargets, int scanDurationMs, int fetchTimeoutMs, String localAddress, GarnoLixCallback<List<SsdpResponse>> callback)
    {
        this.localAddress = localAddress;
        this.scanDurationMs = scanDurationMs;
        this.fetchTimeoutMs = fetchTimeoutMs;
        // Each scanner owns its Volley queue, and stop shuts that queue down, so one instance
        // serves one scan.
        this.requestQueue = Volley.newRequestQueue(context, new ContextHttpStack(context));
        this.searchTargets = searchTargets;
        this.callback = callback;
        this.callbackHandler = GarnoLixCallback.getHandler();
        this.continuousHandler = null;

        this.responses = new HashSet<>();
        this.pendingLocations = new HashSet<>();
        this.seenUsns = new HashSet<>();
        this.xmlByLocation = new HashMap<>();
        this.errorByLocation = new HashMap<>();
    }

    /**
     * Continuous mode: each reply's document is posted singly as it arrives, and the final list is
     * posted as well.
     */
    public SsdpScanner(Context context, Collection<String> searchTargets, int scanDurationMs, int fetchTimeoutMs, String localAddress, GarnoLixContinuousCallback<SsdpResponse> continuousCallback)
    {
        this.localAddress = localAddress;
        this.scanDurationMs = scanDurationMs;
        this.fetchTimeoutMs = fetchTimeoutMs;
        this.requestQueue = Volley.newRequestQueue(context, new ContextHttpStack(context));
        this.searchTargets = searchTargets;
        this.continuousCallback = continuousCallback;
        this.continuousHandler = GarnoLixContinuousCallback.getHandler();
        this.callbackHandler = null;

        this.responses = new HashSet<>();
        this.pendingLocations = new HashSet<>();
        this.seenUsns = new HashSet<>();
        this.xmlByLocation = new HashMap<>();
        this.errorByLocation = new HashMap<>();
    }

    private void checkAllFetched()
    {
        // Delivers early once every pending location has produced either a body or an error, for
        // example 3 locations with 2 bodies and 1 error. Callers always hold the instance lock.
        if (pendingLocations.size() == xmlByLocation.size() + errorByLocation.size())
        {
            deliverResults();

            // All fetched ahead of timer -> cancel
            finishTimer.cancel();
        }
    }

    private static String extractHeader(String query, String headerName)
    {
        Logger.verbose("SSDPQuery", "extractLocationFromQuery", query);
        String[] lines = query.split("\r\n");
        for (String line : lines)
        {
            int indexFirst = line.indexOf(':');
            if (indexFirst != -1)
            {
                String key = line.substring(0, indexFirst);
                String value = line.substring(indexFirst + 1);
                if (key.equalsIgnoreCase(headerName))
                {
                    value = value.trim();
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Builds one SsdpResponse per kept reply and matches it by LOCATION to a fetched body or
     * error, so a reply whose fetch has not finished carries neither. After stop both callbacks
     * are null, so any later call posts nothing.
     */
    private void deliverResults()
    {
        Logger.info("SSDP", "finish");
        List<SsdpResponse> list = new ArrayList<>();
        synchronized (this)
        {
            if (callback != null || continuousCallback != null)
            {
                for (String query : responses)
                {
                    String key = extractHeader(query, "LOCATION");
                    String xml = null;
                    String error = null;
                    if (xmlByLocation.containsKey(key))
                    {
                        xml = xmlByLocation.get(key);
                    }
                    else if (errorByLocation.containsKey(key))
                    {
                        error = errorByLocation.get(key);
                    }

                    list.add(new SsdpResponse(query, xml, error, key));
                }

                if (callback != null)
                {
                    callback.postResponse(callbackHandler, list);
                    callback = null;
                }
                else if (continuousCallback != null)
                {
                    continuousCallback.postListResponse(continuousHandler, list);
                }
                // The list is the scan's last result: its timers, socket and request queue end here.
                stop();
            }
        }
    }

    /**
     * Interrupts listening, closes the socket, stops the request queue and drops state; in-flight
     * callbacks see null maps and do nothing.
     */
    public synchronized void stop()
    {
        // The interrupt ends the listen loop at its next check, and closing the socket also ends a
        // receive in progress.
        listenThread.interrupt();
        if (multicastSocket != null && !multicastSocket.isClosed())
        {
            multicastSocket.close();
        }
        callback = null;
        continuousCallback = null;
        if (finishTimer != null)
        {
            finishTimer.cancel();
        }
        // Only requests tagged TAG_SSDP are cancelled; fetchXml does not tag its requests, so
        // those already sent continue until they finish.
        requestQueue.cancelAll("TAG_SSDP");
        requestQueue.stop();

        if (scanTimer != null)
        {
            scanTimer.cancel();
        }

        responses = null;

        errorByLocation = null;
        xmlByLocation = null;
        pendingLocations = null;
    }

    /**
     * The HOST line names the SSDP multicast group and port. MX asks devices to spread their
     * replies over up to timeoutSeconds, and the empty line ends the request.
     */
    private static String buildSearchRequest(int timeoutSeconds, String searchTarget)
    {
        String query = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" + // Multicast + port
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: " + timeoutSeconds + "\r\n" +
                "ST: " + searchTarget + "\r\n" +
                "\r\n";

        return query;
    }

    /**
     * Fetch used for the final list. The body or error is stored under the location and may
     * complete the scan through checkAllFetched.
     */
    private void fetchXml(final String location)
    {
        Logger.verbose("SSDPQuery", "getSSDPXML");
        Logger.verbose("SSDPQuery", location);
        StringRequest getXml = new StringRequest(Request.Method.GET, location, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String xml)
            {
                Logger.verbose("SSDPQuery", "response", xml);
                synchronized (SsdpScanner.this)
                {
                    if (xmlByLocation != null)
                    {
                        xmlByLocation.put(location, xml);
                        checkAllFetched();
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                synchronized (SsdpScanner.this)
                {
                    if (errorByLocation != null)
                    {
                        errorByLocation.put(location, error.toString());
                        checkAllFetched();
                    }
                }
            }
        });

        requestQueue.add(getXml);
    }

    /**
     * One socket bound to port 1900 both sends the searches and receives replies. The one-second
     * receive timeout lets the loop resend requests and notice interrupts.
     */
    private final SafeThread listenThread = new SafeThread()
    {
        @Override
        public void run()
        {
            Logger.info("SSDPQuery", "run");
            try
            {
                InetAddress group = InetAddress.getByName("239.255.255.250");

                multicastSocket = new MulticastSocket(1900);
                if (localAddress != null)
                {
                    InetAddress localInterface = InetAddress.getByName(localAddress);
                    multicastSocket.setInterface(localInterface);
                }
                multicastSocket.setSoTimeout(1000);

                multicastSocket.joinGroup(group);

                // Each search target gets its own request with MX 2. A null collection sends
                // nothing, but the thread still listens.
                LinkedList<String> queries = new LinkedList<>();
                if (searchTargets != null)
                {
                    for (String searchTarget : searchTargets)
                    {
                        String query = buildSearchRequest(2, searchTarget);
                        queries.add(query);
                    }
                }

                for (String query : queries)
                {
                    DatagramPacket sendPacket = new DatagramPacket(query.getBytes(), query.length(), group, 1900);
                    multicastSocket.send(sendPacket);
                }

                // Start listening
                int timeoutCount = 0;
                while (!Thread.interrupted())
                {
                    try
                    {
                        // Datagrams longer than this 1000-byte buffer are truncated to it.
                        byte[] buffer = new byte[1000];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        multicastSocket.receive(packet);

                        String query = new String(buffer, 0, packet.getLength(), "UTF-8");
                        // Only replies that contain a LOCATION header, in any case, are kept.
                        if (query.toUpperCase().contains("LOCATION:"))
                        {
                            if (continuousCallback != null)
                            {
                                // In continuous mode every reply is fetched at once, before any
                                // duplicate filtering, using requests that stop can cancel by tag.
                                fetchDeviceXml(query);
                            }

                            synchronized (SsdpScanner.this)
                            {
                                responses.add(query);
                            }
                            if (!query.contains(packet.getAddress().getHostAddress()))
                            {
                                // Add virtual (simulated) response with changed address
                                String virtualQuery = query.replaceAll("://[1-9][0-9]{0,2}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}", "://" + packet.getAddress().getHostAddress());
                                if (continuousCallback != null)
                                {
                                    fetchDeviceXml(virtualQuery);
                                }
                                synchronized (SsdpScanner.this)
                                {
                                    responses.add(virtualQuery);
                                }
                            }
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                        // Resend requests
                        if (++timeoutCount == 15)
                        {
                            // After every 15th receive timeout the searches are multicast again.
                            // Received packets do not reset this count.
                            timeoutCount = 0;
                            Logger.verbose("SSDPQuery", "Retransmitting " + queries.size());
                            for (String query : queries)
                            {
                                DatagramPacket sendPacket = new DatagramPacket(query.getBytes(), query.length(), group, 1900);
                                multicastSocket.send(sendPacket);
                            }
                        }
                    }
                    catch (Error | Exception e)
                    {
                        // Other failures, including a receive on a socket closed at the end of the
                        // scan, are logged, and the loop goes on to its interrupt check.
                        Logger.warn("SSDPQuery", e.toString());
                    }
                }
            }
            catch (IOException e)
            {
                // If setup fails, for example binding port 1900 or joining the group, the thread
                // ends with no replies, but the timer still runs and delivers an empty list.
                e.printStackTrace();
            }
        }
    };

    private Timer scanTimer;

    /**
     * Starts listening and schedules the end of the reply phase after scanDurationMs; the fetch
     * phase follows in onScanFinished.
     */
    public void startScan()
    {
        listenThread.start();

        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Logger.info("SSDP", "Scan finished");
                listenThread.interrupt();
                onScanFinished();
            }
        }, scanDurationMs);
    }

    /**
     * Runs on the scanTimer thread under the instance lock, so no fetch listener, delivery or
     * reply insert can interleave with the filtering below.
     */
    private synchronized void onScanFinished()
    {
        if (multicastSocket != null && !multicastSocket.isClosed())
        {
            multicastSocket.close();
        }

        // With no replies there is nothing to fetch, so results are delivered at once; after stop
        // there are none and nothing is delivered.
        if (responses == null || responses.size() == 0)
        {
            // Nothing to fetch
            deliverResults();
        }
        else
        {
            // finishTimer is scheduled before any fetch starts, so checkAllFetched can always
            // cancel it. Whichever of the two finishes first delivers the results.
            finishTimer = new Timer();
            finishTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Logger.info("SSDP", "XML Fetches Done");
                    deliverResults();
                }
            }, fetchTimeoutMs);

            // Drop duplicate USNs and collect the locations to fetch
            HashSet<String> newResponses = new HashSet<>();
            for (String response : responses)
            {
                String usn = extractHeader(response, "USN");
                String location = extractHeader(response, "LOCATION");
                // The first reply per USN and location is kept, so the copy pointing at the sender
                // stays beside its original; a missing USN counts as "null".
                if (location == null || seenUsns.contains(usn + " " + location))
                {
                    Logger.verbose("SSDPQuery", "Duplicate USN");
                    continue;
                }
                seenUsns.add(usn + " " + location);
                // pendingLocations is a set, so two kept replies with the same location but
                // different USNs cause a single fetch and share its result.
                pendingLocations.add(location);

                newResponses.add(response);
            }
            // From here on, deliverResults reports only the kept replies.
            responses = newResponses;

            // Start fetching XML
            for (String location : pendingLocations)
            {
                fetchXml(location);
            }
        }
    }

    /**
     * Continuous-mode fetch: the result goes straight to the continuous callback as a single
     * SsdpResponse and nothing is stored. Once stop has nulled that callback, the result is
     * dropped.
     */
    private void fetchDeviceXml(final String query)
    {
        final String location = extractHeader(query, "LOCATION");

        Log.d("SSDPQuery", "Location is: "+location);

        Request<String> getXml = new StringRequest(Request.Method.GET, location, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String xml)
            {
                Log.d("SSDPQuery", "Location response is: "+xml);
                Logger.verbose("SSDPQuery", "response", xml);
                synchronized (SsdpScanner.this)
                {
                    SsdpResponse response = new SsdpResponse(query, xml, null, location);
                    if (continuousCallback != null)
                    {
                        continuousCallback.postSingleResponse(continuousHandler, response);
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                synchronized (SsdpScanner.this)
                {
                    SsdpResponse response = new SsdpResponse(query, null, error.toString(), location);
                    if (continuousCallback != null)
                    {
                        continuousCallback.postSingleResponse(continuousHandler, response);
                    }
                }
            }
        });

        // stop's cancelAll matches requests by this tag.
        getXml.setTag("TAG_SSDP");

        requestQueue.add(getXml);
    }

    /**
     * Pairs a reply's text and LOCATION with either its fetched body or its error; both are null
     * when the fetch had not finished.
     */
    public class SsdpResponse
    {
        public final String query;
        public final String xml;
        public final String lastError;
        public final String location;

        public SsdpResponse(String query, String xml, String lastError, String location)
        {
            this.query = query;
            this.xml = xml;
            this.lastError = lastError;
            this.location = location;
        }

        /**
         * location is not written. Putting a null value removes that key, so an absent body or
         * error leaves its key out.
         */
        public JSONObject toJson()
        {
            JSONObject result = new JSONObject();
            try
            {
                result.put("xml", xml);
                result.put("query", query);
                result.put("lastError", lastError);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return result;
        }
    }
}
