package com.garnolix.androidsdk.tasks3;

import android.content.Context;

import com.garnolix.androidsdk.client.RealtimeClient;

/**
 * A managed task that reports "started" to the realtime client once the client has connected and
 * "done" when it finishes.
 */
public abstract class ReportingTask extends ManagedTask {
    private String label;

    protected ReportingTask(Context context, RealtimeClient client, String label) {
        super(context, client, label);
        this.label = label;
    }

    @Override
    protected void finish(boolean success) {
        // A cancelled task reports nothing but still finishes, so its callbacks fire.
        if (!isCancelled() && !isFinished()) {
            getRealtimeClient().reportTaskState(label, "done");
        }
        super.finish(success);
    }

    @Override
    protected void onConnected() {
        getRealtimeClient().reportTaskState(label, "started");
        super.onConnected();
    }

    @Override
    protected void onFailure() {
        // Disconnect or a failed connect ends the task as unsuccessful.
        finish(false);
    }

    public final RealtimeClient getRealtimeClient() {
        // The constructor takes only a RealtimeClient, so this cast cannot throw
        // ClassCastException.
        return (RealtimeClient) getClient();
    }
}
