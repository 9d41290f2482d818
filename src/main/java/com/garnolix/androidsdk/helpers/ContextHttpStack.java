package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections through the connected Wifi network when one is available,
 * falling back to the default network otherwise.
 */
public class ContextHttpStack extends HurlStack {
    private Context context;
    private ConnectivityManager connectivityManager;
    public ContextHttpStack(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the first Wifi network that is connected or connecting. It returns null below API 21
     * or when there is none.
     */
    private Network findWifiNetwork() {
        if (Build.VERSION.SDK_INT >= 21) {
            for (Network network : this.connectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
                NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(network);
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        networkInfo.isConnectedOrConnecting()) {
                    return network;
                }
            }
        }
        return null;
    }
    @Override
    public HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = null;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // A null network makes this call throw. The exception is swallowed and the default
                // network below is used instead.
                connection = (HttpURLConnection) this.findWifiNetwork().openConnection(url);
            } catch(Exception ignored) { }
        }
        if (connection == null) {
            connection = (HttpURLConnection) url.openConnection();
        }
        // Each connection copies the process-wide redirect setting.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }
}
