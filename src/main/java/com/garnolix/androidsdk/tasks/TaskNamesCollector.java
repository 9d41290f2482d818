package com.garnolix.androidsdk.tasks;

import android.content.Context;

import com.garnolix.androidsdk.client.RemoteControlClient;
import com.garnolix.androidsdk.tasks2.UdpFloodTask;
import com.garnolix.androidsdk.tasks3.BaseTask;

import org.json.JSONArray;

class TaskNamesCollector extends TaskStep {
    JSONArray taskNames;
    RemoteControlClient client;
    Context context;

    TaskNamesCollector(final RemoteControlClient client, final Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public void execute() {
        // The names must be collected first; reportTaskNames sends the field as it stands.
        collectTaskNames();
        new TaskNamesReporter(client).reportTaskNames(taskNames);
    }

    public void collectTaskNames() {
        taskNames = buildTaskNames();
    }

    private JSONArray buildTaskNames() {
        JSONArray taskNames = new JSONArray();

        // Points the flood task's reporter at this client before it is queried, so results go to
        // the current client.
        UdpFloodTask udpFlooderTask = UdpFloodTask.getInstance(context);
        udpFlooderTask.updateReporter(client);

        // The names pushed here are fixed strings that the receiving side sees, so changing them
        // changes what gets reported. They equal the scan tasks' labels.
        if (udpFlooderTask.isRunning()) taskNames.put("UDPFlooderTask");
        if (BaseTask.isRunning("WifiInformationTask")) taskNames.put("WifiInformationTask");
        if (BaseTask.isRunning("RouterDetailsTask")) taskNames.put("RouterDetailsTask");
        // A task is listed only if it is running; when none run, an empty array is still sent.
        if (BaseTask.isRunning("LocalPingBlasterTask")) taskNames.put("LocalPingBlasterTask");

        return taskNames;
    }
}
