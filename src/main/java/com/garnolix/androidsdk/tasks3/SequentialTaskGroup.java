package com.garnolix.androidsdk.tasks3;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs children one at a time in insertion order and stops at the first failure.
 */
public class SequentialTaskGroup extends TaskGroup {
    private boolean started = false;
    private Queue<BaseTask> pending = new LinkedList<BaseTask>();

    public SequentialTaskGroup(Context context, String taskName) {
        super(context, taskName);
    }

    private synchronized void onChildDone(boolean success) {
        if (success) {
            if (pending.size()>0) {
                // Each success starts the next queued child; its callback calls back here when it
                // ends.
                pending.remove().run();
            } else {
                finish(true);
            }
        } else {
            // Remaining queued children are never run after a failure.
            finish(false);
        }
    }

    @Override
    protected void execute() {
        if (started) {
            throw new RuntimeException("Already started");
        }
        started = true;
        // A fake success starts the first child, or finishes at once when the queue is empty.
        onChildDone(true);
    }

    @Override
    public void addTask(BaseTask task) {
        if (started) {
            throw new RuntimeException("Already started");
        }
        pending.add(task);
        task.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
            @Override
            public void onResponse(Pair<BaseTask, Boolean> data) {
                onChildDone(data.second);
            }
        });
    }
}
