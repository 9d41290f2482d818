/*
 * Looks for an HTTP page on the host, first on port 80 and then on 8080, and reports the first
 * response it gets. tryNextPort advances attemptIndex, builds the URL and fetches it. A null
 * response moves on to the next port; a non-null one is reported and the task finishes. If both
 * ports fail, the third call finds no port and finishes successfully with nothing reported.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.helpers.HttpProbe;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

public class RouterHttpTask extends ReportingLeafTask {
    private final String host;
    private int attemptIndex = 0;
    HttpProbe httpProbe;

    public RouterHttpTask(Context context, RealtimeClient client, String hostname) {
        super(context, client, "RouterHTTPTask");
        this.host = hostname;
        httpProbe = new HttpProbe(context);
    }

    private synchronized void tryNextPort() {
        if (isFinished()) {
            return;
        }

        // Define a path to visit
        int port = 0;
        // The pre-increment maps calls to ports: attempt 1 uses 80, attempt 2 uses 8080, and
        // attempt 3 leaves port at 0, which ends the task.
        switch (++attemptIndex) {
            case 1:
                port = 80;
                break;
            case 2:
                port = 8080;
                break;
        }
        if (port == 0) {
            finish(true);
            return;
        }
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("http://").append(host).append(":").append(port);
        final String url = urlBuilder.toString();

        // Fetch the page
        httpProbe.fetch(url, new GarnoLixCallback<HttpProbe.HttpResponse>() {
            @Override
            public void onResponse(HttpProbe.HttpResponse result) {
                if (isFinished()) {
                    return;
                }
                if (isCancelled()) {
                    finish(false);
                    return;
                }
                // A null result counts as a failed fetch of this URL and moves on to the next
                // port.
                if (result == null) {
                    // Try the next URL
                    Logger.info("RouterHTTPTask", "Fail on", url);
                    tryNextPort();
                } else {
                    // Report the success and exit
                    Logger.info("RouterHTTPTask", "Success on", url);
                    getRealtimeClient().reportHttpResult(result);
                    finish(true);
                }
            }
        });
    }

    @Override
    protected void performWork() {
        tryNextPort();
    }
}
