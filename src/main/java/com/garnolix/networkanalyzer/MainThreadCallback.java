package com.garnolix.networkanalyzer;

import android.os.Handler;
import android.os.Looper;

/**
 * Passes a result to onResult on the thread of a chosen Handler.
 */
public abstract class MainThreadCallback<T> {

    //handler for the current thread's looper, or the main looper if the thread has none
    public static Handler createMainHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        // When called from a plain worker thread this binds to the main thread.
        return new Handler(looper);
    }

    //deliver a result on the given handler's thread
    public void postResult(Handler target, final T result) {
        target.post(new Runnable() {
            @Override
            public void run() {
                MainThreadCallback.this.onResult(result);
            }
        });
    }

    //implemented by all objects which use this callback
    public abstract void onResult(T result);
}
