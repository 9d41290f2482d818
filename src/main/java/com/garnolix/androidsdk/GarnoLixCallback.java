package com.garnolix.androidsdk;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

@Keep
public abstract class GarnoLixCallback<T> {
    /**
     * Builds a handler on the calling thread's looper, falling back to the main looper when the
     * caller has none, such as a plain worker thread.
     */
    public static Handler getHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        return new Handler(looper);
    }

    /**
     * The response is delivered on the handler's thread; an exception from onResponse is reported
     * rather than thrown.
     */
    public void postResponse(Handler handler, final T response) {
        handler.post(new SafeRunnable() {
            @Override
            public void execute() {
                onResponse(response);
            }
        });
    }

    @Keep
    public abstract void onResponse(final T response);
}
