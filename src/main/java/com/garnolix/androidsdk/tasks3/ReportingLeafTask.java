package com.garnolix.androidsdk.tasks3;

import android.content.Context;

import com.garnolix.androidsdk.client.RealtimeClient;

/**
 * A task that needs no connection step; it reports "started" before its work and "done" when it
 * finishes.
 */
public abstract class ReportingLeafTask extends BaseTask {
    private final RealtimeClient realtimeClient;

    protected ReportingLeafTask(Context context, RealtimeClient realtimeClient, String taskName) {
        super(context, taskName);
        this.realtimeClient = realtimeClient;
    }

    @Override
    protected void finish(boolean success) {
        // Cancelled tasks skip the "done" report but still finish, so their callbacks fire.
        if (!isCancelled() && !isFinished()) {
            getRealtimeClient().reportTaskState(getTaskName(), "done");
        }
        super.finish(success);
    }

    @Override
    protected void execute() {
        getRealtimeClient().reportTaskState(getTaskName(), "started");
        performWork();
    }

    protected abstract void performWork();

    protected final RealtimeClient getRealtimeClient() {
        return realtimeClient;
    }
}
