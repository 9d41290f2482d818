package com.garnolix.androidsdk;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import java.util.List;

public abstract class GarnoLixContinuousCallback<T> {
    /**
     * Uses the caller's looper if it has one, otherwise the main looper, so callbacks can be
     * posted from any thread.
     */
    public static Handler getHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        return new Handler(looper);
    }

    /**
     * Delivers the whole list in one posted call; exceptions thrown by onListResponse are reported
     * instead of propagating.
     */
    public void postListResponse(Handler handler, final List<T> responses) {
        handler.post(new SafeRunnable() {
            @Override
            public void execute() {
                onListResponse(responses);
            }
        });
    }

    /**
     * Each single result is posted separately on the handler's thread.
     */
    public void postSingleResponse(Handler handler, final T response) {
        handler.post(new SafeRunnable() {
            @Override
            public void execute() {
                onSingleResponse(response);
            }
        });
    }

    @Keep
    public abstract void onSingleResponse(final T response);

    public abstract void onListResponse(final List<T> responses);
}
