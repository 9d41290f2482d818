package com.garnolix.androidsdk.tasks;

/**
 * One step of the task chain; execute runs it synchronously.
 */
abstract class TaskStep {
    abstract public void execute();
}
