package com.garnolix.androidsdk.tasks;

import android.content.Context;

import com.garnolix.androidsdk.client.RemoteControlClient;

public class TaskLauncher {
    /**
     * Runs the chain synchronously on the calling thread: discovery, then collecting and sending
     * the running task names.
     */
    public void launch(final RemoteControlClient client, final Context context) {
        new DiscoveryTask(client, context).execute();
    }
}
