package com.garnolix.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnolix.androidsdk.helpers.CrashHandler;

/**
 * Broadcast receiver that reports exceptions thrown while handling a broadcast.
 */
public abstract class SafeReceiver extends BroadcastReceiver {
    /**
     * Subclasses put their broadcast logic here; onReceive is final so every receiver gets the
     * same exception reporting.
     */
    abstract public void handleReceive(final Context context, final Intent intent);

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // An Exception is caught and reported; Errors still propagate out of onReceive.
        try {
            handleReceive(context, intent);
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
    }
}
