package com.garnolix.speedtest.internal;

/**
 * Callback with no arguments or result.
 */
public interface TransferEndListener {

    void run();
}
