/*
 * Chooses how to measure a host's round-trip latency and hands the chosen task to the caller
 * without starting it. When a port is given, a TcpLatencyProber for host:port is built and passed
 * to callback at once, on the calling thread. Without a port, a background thread first tries a
 * TCP connect to port 80, bound to a connected Wi-Fi network where the platform allows. If that
 * connect succeeds it reports a TcpLatencyProber for port 80, and if it fails it reports a
 * PingBlaster. The Boolean in the reported pair is true for the TCP prober and false for the ping
 * fallback.
 */
package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class HostProbe
{
    /**
     * The TCP branches convert pingTimeoutSeconds to milliseconds and pass maxPings doubled, so 10
     * pings and a 2 s timeout become 20 and 2000. intervalMs only reaches the ping fallback.
     */
    public static void probeHost(final Context context, final String protocol, final int port, final String host, final GarnoLixCallback<List<Integer>> resultCallback, final GarnoLixCallback<Integer> responseCallback, final int maxDurationMs, final int minPings, final int maxPings, final int pingTimeoutSeconds, final int intervalMs, final GarnoLixCallback<Pair<ControllableTask, Boolean>> callback)
    {
        if (port > 0)
        {
            // Port provided -> try connecting to it
            int tcpConnectTimeoutMs = pingTimeoutSeconds * 1000;
            ControllableTask task = new TcpLatencyProber(context, host+":"+port, resultCallback, responseCallback, maxDurationMs, minPings, maxPings*2, tcpConnectTimeoutMs, 0);
            callback.onResponse(new Pair<ControllableTask, Boolean>(task, true));
        }
        else
        {
            // No port -> fall back to "ping" execution to see if host is alive.
            // First, establish TCP connection to port 80. If we can do this, only use it for time measurement
            new SafeThread()
            {
                @Override
                public void run()
                {
                    Socket socket = null;

                    try
                    {
                        // Name resolution runs on this thread. An UnknownHostException is an
                        // IOException, so it leaves socket null and leads to the ping fallback.
                        InetAddress address = InetAddress.getByName(host);
                        InetSocketAddress sockAddr = new InetSocketAddress(address, 80);

                        socket = createWifiSocket(context);
                        socket.setTcpNoDelay(true);
                        socket.setKeepAlive(false);
                        // DSCP Expedited Forwarding
                        socket.setTrafficClass(46);
                        // Both the read and connect timeouts are fixed at 500 ms here, whatever
                        // pingTimeoutSeconds is, so this step only tests whether port 80 answers
                        // quickly.
                        socket.setSoTimeout(500);
                        socket.connect(sockAddr, 500);

                        // This connection only tests reachability and is closed in finally. The
                        // prober receives only the host:80 string.
                        ControllableTask pingTask = new TcpLatencyProber(context, host+":80", resultCallback, responseCallback, maxDurationMs, minPings, maxPings*2, pingTimeoutSeconds*1000, 0);
                        callback.onResponse(new Pair<ControllableTask, Boolean>(pingTask, true));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Closing and nulling the socket here is what selects the ping fallback
                        // below. A failure before createWifiSocket returns has already left socket
                        // null.
                        if (socket != null)
                        {
                            try
                            {
                                socket.close();
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                            }
                            socket = null;
                        }
                    }
                    finally
                    {
                        // On success the socket is closed but the variable stays non-null, and
                        // that skips the fallback.
                        if (socket != null)
                        {
                            try
                            {
                                socket.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (socket == null)
                    {
                        // Unlike the TCP probers, PingBlaster gets maxPings unchanged, the timeout
                        // in seconds and the interval.
                        ControllableTask pingTask = new PingBlaster(host, resultCallback, responseCallback, maxDurationMs, minPings, maxPings, pingTimeoutSeconds, intervalMs);
                        callback.onResponse(new Pair<ControllableTask, Boolean>(pingTask, false));
                    }
                }
            }.start();
        }
    }

    /**
     * Returns an unconnected socket. On API 21 and later it comes from the socket factory of the
     * first network, in getAllNetworks order, that has Wi-Fi transport and is connected or
     * connecting, which binds its traffic to that network.
     */
    @SuppressLint("MissingPermission")
    private static Socket createWifiSocket(Context context) throws IOException
    {
        Socket result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Explicitly connect through Wi-Fi.

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network wifiNetwork = null;
            for (Network network : connMgr.getAllNetworks())
            {
                NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
                NetworkInfo info = connMgr.getNetworkInfo(network);
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && info.isConnectedOrConnecting())
                {
                    wifiNetwork = network;
                    break;
                }
            }
            // Without a connected Wi-Fi network the default route is used, as on older devices.
            result = wifiNetwork != null ? wifiNetwork.getSocketFactory().createSocket() : new Socket();
        }
        else
        {
            result = new Socket();
        }
        return result;
    }
}
