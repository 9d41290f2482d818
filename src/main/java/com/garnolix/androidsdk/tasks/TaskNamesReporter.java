package com.garnolix.androidsdk.tasks;

import com.garnolix.androidsdk.client.RemoteControlClient;

import org.json.JSONArray;

class TaskNamesReporter extends TaskStep {
    RemoteControlClient client;

    TaskNamesReporter(final RemoteControlClient client) {
        this.client = client;
    }

    /**
     * Does nothing here; the work happens in reportTaskNames, which takes the names as an
     * argument.
     */
    @Override
    public void execute() {

    }

    /**
     * Sends the array as given, even when it is empty.
     */
    public void reportTaskNames(JSONArray taskNames) {
        client.sendTaskNames(taskNames);
    }
}
