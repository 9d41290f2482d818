package com.garnolix.androidsdk.tasks3;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.BaseClient;

/**
 * Runs its work only after the scheduler connects, and fails if the connection drops while it is
 * registered.
 */
public abstract class ManagedTask extends BaseTask implements BaseClient.DisconnectListener {
    private final BaseClient scheduler;

    protected ManagedTask(Context context, BaseClient scheduler, String label) {
        super(context, label);
        this.scheduler = scheduler;
    }

    protected abstract void onFailure();

    @Override
    public final void onDisconnected() {
        // Unregisters first so a second disconnect event cannot call onFailure again.
        scheduler.removeDisconnectListener(this);
        onFailure();
    }

    @Override
    protected void finish(boolean success) {
        super.finish(success);
        // The listener is removed after finishing so a later disconnect does not fail a completed
        // task.
        scheduler.removeDisconnectListener(this);
    }

    @Override
    protected final void execute() {
        // Registered before connecting so a drop during the connect attempt is also seen.
        scheduler.addDisconnectListener(this);
        scheduler.connect(new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean success) {
                if (!success) {
                    scheduler.removeDisconnectListener(ManagedTask.this);
                    onFailure();
                } else {
                    // The task may have been cancelled or finished while connecting; do not start
                    // work then.
                    if (isFinished()) {
                        return;
                    }
                    onApproved();
                }
            }
        });
    }

    protected final BaseClient getScheduler() {
        return scheduler;
    }

    protected void onApproved() {
        performWork();
    }

    protected abstract void performWork();
}
