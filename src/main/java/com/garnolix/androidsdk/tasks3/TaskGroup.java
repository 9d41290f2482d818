package com.garnolix.androidsdk.tasks3;

import android.content.Context;

/**
 * A task that holds child tasks; children must be added before it runs.
 */
public abstract class TaskGroup extends BaseTask {
    protected TaskGroup(Context context, String taskName) {
        super(context, taskName);
    }

    public abstract void addTask(BaseTask task);
}
