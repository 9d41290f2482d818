package com.garnolix.speedtest.internal;

/**
 * Callback with no arguments or result.
 */
public interface Callback2 {

    void run();
}
