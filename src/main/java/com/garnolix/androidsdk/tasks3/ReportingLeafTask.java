package com.garnolix.androidsdk.tasks3;

import android.content.Context;

import com.garnolix.androidsdk.client.RealtimeClient;

/**
 * A task that needs no connection step; it reports "started" before its work and "done" when it
 * finishes.
 */
public abstract class ReportingLeafTask extends BaseTask {
    private final RealtimeClient settings;

    protected ReportingLeafTask(Context context, RealtimeClient settings, String taskName) {
        super(context, taskName);
        this.settings = settings;
    }

    @Override
    protected void finish(boolean success) {
        // Cancelled tasks skip the "done" report but still finish, so their callbacks fire.
        if (!isCancelled() && !isFinished()) {
            getSettings().reportTaskState(getTaskName(), "done");
        }
        super.finish(success);
    }

    @Override
    protected void execute() {
        getSettings().reportTaskState(getTaskName(), "started");
        performWork();
    }

    protected abstract void performWork();

    protected final RealtimeClient getSettings() {
        return settings;
    }
}
