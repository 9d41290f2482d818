package com.garnolix.androidsdk.tasks3;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the task tree: runs once, finishes once, and posts the result to every callback on the
 * shared handler.
 */
public abstract class BaseTask {
    /**
     * Names of the tasks that have started and not yet finished, read by the remote control's
     * task-name report.
     */
    private static final Set<String> runningTaskNames = new HashSet<String>();
    private final Context context;
    /**
     * A set, so adding the same callback twice delivers the result only once.
     */
    private final Set<GarnoLixCallback<Pair<BaseTask, Boolean>>> callbacks = new HashSet<GarnoLixCallback<Pair<BaseTask, Boolean>>>();
    private volatile boolean finished = false;
    private volatile boolean cancelled = false;
    private final Handler handler;
    private String taskName;

    protected BaseTask(Context context, String name) {
        this.context = context;
        this.handler = GarnoLixCallback.getHandler();
        this.taskName = name;
    }

    public void addCallback(GarnoLixCallback<Pair<BaseTask, Boolean>> callback) {
        callbacks.add(callback);
    }

    public synchronized void cancel() {
        cancelled = true;
        // Cancelling finishes immediately as failed; later results from running work are ignored
        // by the finished flag.
        finish(false);
    }

    protected synchronized void finish(boolean success) {
        // Only the first finish counts; later calls neither log nor notify callbacks again.
        if (finished) {
            return;
        }
        Logger.info("Task", "done()", this.getClass().getSimpleName(), taskName, ""+success);
        finished = true;
        synchronized (runningTaskNames) {
            runningTaskNames.remove(taskName);
        }
        for (GarnoLixCallback<Pair<BaseTask, Boolean>> callback : callbacks) {
            // Results are posted to the handler rather than called inline, so a callback never
            // runs inside this lock.
            callback.postResponse(getHandler(), new Pair<BaseTask, Boolean>(this, success));
        }
    }

    protected Context getContext() {
        return context;
    }

    protected final Handler getHandler() {
        return handler;
    }

    protected synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    protected abstract void execute();

    public final synchronized void run() {
        Logger.info("Task", "run()", this.getClass().getSimpleName(), taskName);
        // A task cancelled before it runs still notifies its callbacks with a failure.
        if (cancelled) {
            finish(false);
            return;
        }
        synchronized (runningTaskNames) {
            runningTaskNames.add(taskName);
        }
        execute();
    }

    public static boolean isRunning(String taskName) {
        synchronized (runningTaskNames) {
            return runningTaskNames.contains(taskName);
        }
    }

    public String getTaskName() {
        return taskName;
    }
}
