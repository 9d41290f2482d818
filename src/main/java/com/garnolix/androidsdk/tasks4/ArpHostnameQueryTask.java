package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.helpers.HostnameResolver;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.List;
import java.util.Map;

/**
 * Resolves hostnames for the IPs found by the ARP task; that task must have finished successfully
 * first.
 */
public class ArpHostnameQueryTask extends ReportingLeafTask {
    private String query;
    private ArpDiscoveryTask arpTask;

    public ArpHostnameQueryTask(Context context, RealtimeClient client, String hostnameQuery, ArpDiscoveryTask arpTask) {
        super(context, client, "ARPHostnameQueryTask");
        this.query = hostnameQuery;
        this.arpTask = arpTask;
    }

    @Override
    protected void performWork() {
        // getResults is null unless the ARP task finished successfully, which would throw here.
        new HostnameResolver(getContext(), arpTask.getResults().keySet(), query, new GarnoLixCallback<Map<String, List<String>>>() {
            @Override
            public void onResponse(Map<String, List<String>> output) {
                if (isCancelled()) {
                    finish(false);
                    return;
                }
                getRealtimeClient().reportIpToHostname(output);
                finish(true);
            }
        }).resolveAll();
    }
}
