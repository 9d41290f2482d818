package com.garnolix.androidsdk.tasks;

import android.content.Context;

import com.garnolix.androidsdk.client.RemoteControlClient;

class DiscoveryTask extends TaskStep {
    RemoteControlClient client;
    Context context;

    DiscoveryTask(final RemoteControlClient client, final Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public void execute() {
        // Discovery currently consists only of collecting the running task names, which are then
        // sent by the client.
        new TaskNamesCollector(client, context).execute();
    }
}
