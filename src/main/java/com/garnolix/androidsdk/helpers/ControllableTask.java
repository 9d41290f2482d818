/*
 * Contract for a task that can be started and later cancelled.
 */
package com.garnolix.androidsdk.helpers;

public interface ControllableTask {
    public void start();
    public void cancel();
}
