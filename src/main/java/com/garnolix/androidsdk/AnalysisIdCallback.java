package com.garnolix.androidsdk;

import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.ConnectionInfo;
import com.garnolix.androidsdk.helpers.Logger;

class AnalysisIdCallback extends GarnoLixCallback<String> {
    final GarnoLixApiInternal api;
    final ConnectionInfo connectionInfo;
    final ScanConfig config;
    final boolean isFragment;

    AnalysisIdCallback(
            final GarnoLixApiInternal api,
            final ConnectionInfo connectionInfo,
            final ScanConfig config,
            boolean isFragment) {
        this.api = api;
        this.connectionInfo = connectionInfo;
        this.config = config;
        this.isFragment = isFragment;
    }

    @Override
    public void onResponse(String result) {
        // On a null id, a terminated api that still has a handler finishes with false. Otherwise
        // the session request repeats after 500 ms, with no count or limit.
        if (result == null) {
            if (api.terminated && api.analysisHandler != null) {
                api.finishAnalysis(false);
            } else {
                api.mainHandler.postDelayed(new AnalysisIdRetryTask(this), 500);
            }
            return;
        }

        Logger.debug("GarnoLixApi", "getAnalysisId response", result);
        // The id is passed on with the same connectionInfo and config that requested it.
        api.startAnalysisTasks(connectionInfo, config, result);
    }
}
