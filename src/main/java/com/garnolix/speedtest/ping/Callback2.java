package com.garnolix.speedtest.ping;

/**
 * Callback with no arguments or result.
 */
public interface Callback2 {

    void run();
}
