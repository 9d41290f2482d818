package com.garnolix.androidsdk.tasks3;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs all children at once and finishes after every child has reported, successful only if none
 * failed.
 */
public class ParallelTaskGroup extends TaskGroup {
    private boolean started = false;
    private boolean anyFailed = false;
    private int completedCount = 0;
    private Set<BaseTask> tasks = new HashSet<BaseTask>();

    public ParallelTaskGroup(Context context, String title) {
        super(context, title);
    }

    /**
     * synchronized because children report on their own callbacks and the counter must not lose
     * updates.
     */
    private synchronized void onChildDone(boolean success) {
        completedCount++;
        if (!success) {
            anyFailed = true;
        }
        if (completedCount == tasks.size()) {
            finish(!anyFailed);
        }
    }

    @Override
    protected synchronized void execute() {
        if (started) {
            throw new RuntimeException("Already started");
        }
        started = true;
        // Starting at -1 and reporting one fake success brings the count to 0, so an empty group
        // finishes at once, since 0 equals the size 0.
        completedCount = -1;
        onChildDone(true);
        // Children are started while this lock is held, but their results come back through posted
        // callbacks and are counted afterwards.
        for (BaseTask task : tasks) {
            task.run();
        }
    }

    @Override
    public void addTask(BaseTask task) {
        // Children cannot be added after start because the finish check compares against the set
        // size.
        if (started) {
            throw new RuntimeException("Already started");
        }
        tasks.add(task);
        task.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
            @Override
            public void onResponse(Pair<BaseTask, Boolean> data) {
                onChildDone(data.second);
            }
        });
    }
}
