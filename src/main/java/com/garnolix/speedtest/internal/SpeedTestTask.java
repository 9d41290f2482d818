/*
 * Base class for speed-test tasks: subclasses report progress() and result(), and setState turns
 * state changes into listener callbacks. Entering state 2 pushes the current progress and result
 * to every progress listener, and entering state 3 hands the result to every completion listener.
 * Callers register listeners by adding them to the public sets.
 */
package com.garnolix.speedtest.internal;

import java.util.HashSet;
import java.util.Set;

public abstract class SpeedTestTask {
    public abstract float progress();

    public abstract double result();

    /**
     * Starts at 1; only the values 2 and 3 cause callbacks.
     */
    public             int     state              = 1;
    public             String  name;
    public final       Set<ProgressListener> progressListeners  = new HashSet<>();

    public final       Set<CompleteListener> completeListeners = new HashSet<>();

    public SpeedTestTask(String name) {

        this.name = name;
    }

    // State 2 notifies the progress listeners, state 3 the completion listeners.
    public void setState(int state) {
        // Setting the same state again does nothing, except for state 2, so each repeated
        // setState(2) call re-broadcasts progress.
        if (state == this.state && state != 2) return;
        this.state = state;
        if (this.state == 2) {
            notifyProgress();
        }
        if (this.state == 3) {
            // result() is computed once and shared by all completion listeners. HashSet
            // iteration order is unspecified.
            double result       = result();
            for (var listener : completeListeners) {
                listener.onComplete(this, result);
            }
        }
    }

    public void notifyProgress() {

        float            progress         = progress();
        double           result           = result();
        for (var listener : progressListeners) {
            listener.onProgress(this, progress, result);
        }
    }

    public interface ProgressListener {
        void onProgress(SpeedTestTask task, float progress, double result);
    }

    public interface CompleteListener {
        void onComplete(SpeedTestTask task, double result);
    }
}
