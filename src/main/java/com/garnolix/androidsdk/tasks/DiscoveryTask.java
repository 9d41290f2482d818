package com.garnolix.androidsdk.tasks;

import android.content.Context;

import com.garnolix.androidsdk.client.RemoteControlClient;

class DiscoveryTask extends TaskStep {
    RemoteControlClient session;
    Context context;

    DiscoveryTask(final RemoteControlClient session, final Context context) {
        this.session = session;
        this.context = context;
    }

    @Override
    public void execute() {
        // Discovery currently consists only of collecting the running task names, which are then
        // sent on the session.
        new TaskNamesCollector(session, context).execute();
    }
}
