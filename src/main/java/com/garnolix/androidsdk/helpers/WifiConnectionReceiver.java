package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garnolix.androidsdk.SafeReceiver;

/**
 * Records when Wi-Fi was last connected and disconnected, in the same preferences where
 * ShutdownReceiver records the shutdown time.
 */
public class WifiConnectionReceiver extends SafeReceiver {
    @Override
    public void handleReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        SharedPreferences.Editor editor = context.getSharedPreferences("WIFI_CONNECTION_INFO", Context.MODE_PRIVATE).edit();
        if (wifi != null && wifi.isConnected()) {
            editor.putLong("key-wifi-last-connect-time", System.currentTimeMillis());
        } else {
            editor.putLong("key-wifi-last-dis-connect-time", System.currentTimeMillis());
        }
        editor.apply();
    }
}
