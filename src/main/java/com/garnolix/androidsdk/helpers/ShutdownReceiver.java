/*
 * Stores the wall-clock time of a device shutdown in the private WIFI_CONNECTION_INFO preferences,
 * under the key named for the last Wi-Fi disconnect time.
 */
package com.garnolix.androidsdk.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ShutdownReceiver extends BroadcastReceiver
{

    private final String logTag;

    public ShutdownReceiver()
    {
        logTag = "SHUT_DOWN_RECEIVER";
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
        {
            SharedPreferences wifiConnectionInfoPrefs = context.getSharedPreferences("WIFI_CONNECTION_INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor  = wifiConnectionInfoPrefs.edit();

            Log.d(logTag, "System shutting down");

            editor.putLong("key-wifi-last-dis-connect-time", System.currentTimeMillis());
            // apply writes asynchronously, so onReceive returns without waiting for storage.
            editor.apply();
        }
    }
}
