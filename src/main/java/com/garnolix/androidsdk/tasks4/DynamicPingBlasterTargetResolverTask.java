package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.PingTargetResolver;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.Set;

/**
 * Resolves the scan config's dynamic ping targets. The callback gets them before the task
 * finishes, so the ping blaster that follows in the same sequential group pings them too.
 */
public class DynamicPingBlasterTargetResolverTask extends ReportingLeafTask {
    private final ScanConfig config;
    private GarnoLixCallback<Set<String>> callback;

    public DynamicPingBlasterTargetResolverTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "DynamicPingBlasterTargetResolverTask");
        this.config = config;
    }

    public void setCallback(GarnoLixCallback<Set<String>> callback) {
        this.callback = callback;
    }

    @Override
    protected void performWork() {
        new SafeThread("DynamicPingBlasterTargetResolver") {
            @Override
            public void run() {
                Set<String> targets = PingTargetResolver.resolve(config.getDynamicPingBlasterTargetResolverConfigs());
                if (callback != null) {
                    callback.onResponse(targets);
                }
                finish(true);
            }
        }.start();
    }
}
