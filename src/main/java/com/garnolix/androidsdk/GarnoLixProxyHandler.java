package com.garnolix.androidsdk;

import androidx.annotation.Keep;

/**
 * Interface to handle proxy connection status.
 */
@Keep
public interface GarnoLixProxyHandler {
    void onConnecting();

    void onConnected();

    void onDisconnected();
}
