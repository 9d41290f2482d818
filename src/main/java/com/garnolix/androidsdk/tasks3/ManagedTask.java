package com.garnolix.androidsdk.tasks3;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.BaseClient;

/**
 * Runs its work only after the client connects, and fails if the connection drops while it is
 * registered.
 */
public abstract class ManagedTask extends BaseTask implements BaseClient.DisconnectListener {
    private final BaseClient client;

    protected ManagedTask(Context context, BaseClient client, String label) {
        super(context, label);
        this.client = client;
    }

    protected abstract void onFailure();

    @Override
    public final void onDisconnected() {
        // Unregisters first so a second disconnect event cannot call onFailure again.
        client.removeDisconnectListener(this);
        onFailure();
    }

    @Override
    protected void finish(boolean success) {
        super.finish(success);
        // The listener is removed after finishing so a later disconnect does not fail a completed
        // task.
        client.removeDisconnectListener(this);
    }

    @Override
    protected final void execute() {
        // Registered before connecting so a drop during the connect attempt is also seen.
        client.addDisconnectListener(this);
        client.connect(new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean success) {
                if (!success) {
                    client.removeDisconnectListener(ManagedTask.this);
                    onFailure();
                } else {
                    // The task may have been cancelled or finished while connecting; do not start
                    // work then.
                    if (isFinished()) {
                        return;
                    }
                    onConnected();
                }
            }
        });
    }

    protected final BaseClient getClient() {
        return client;
    }

    protected void onConnected() {
        performWork();
    }

    protected abstract void performWork();
}
