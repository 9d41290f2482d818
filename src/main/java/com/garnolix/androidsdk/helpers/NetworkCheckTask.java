package com.garnolix.androidsdk.helpers;

import android.os.AsyncTask;

import com.garnolix.androidsdk.http.ServerSetting;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks, off the main thread, whether the internet is reachable before an analysis starts: a
 * short request to the backend that the analysis will talk to. The caller reads the answer in
 * onPostExecute.
 */
public abstract class NetworkCheckTask extends AsyncTask<Void, Void, Boolean> {
    private static final int TIMEOUT_MILLIS = 5000;

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ServerSetting.url("https://global.service.example/api")).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any HTTP answer, even an error status, means the network reached the server.
            return connection.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
