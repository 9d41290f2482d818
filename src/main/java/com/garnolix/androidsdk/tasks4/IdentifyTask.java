package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.tasks3.ReportingTask;

/**
 * Asks the backend to identify the device at an address and port (the gateway's web server); it
 * waits for the realtime connection, since the request goes over it.
 */
public class IdentifyTask extends ReportingTask {
    private final String ip;
    private final int port;

    public IdentifyTask(Context context, RealtimeClient client, String ip, int port) {
        super(context, client, "IdentifyTask");
        this.ip = ip;
        this.port = port;
    }

    @Override
    protected void performWork() {
        getRealtimeClient().identifyDevice(ip, port, new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean reachable) {
                // An unreachable device is the answer, not a failed task: a failure would make the
                // whole analysis retry.
                finish(true);
            }
        });
    }
}
