package com.garnolix.androidsdk;

import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.ConnectionInfo;

import org.json.JSONObject;

class AnalysisResponseCallback extends GarnoLixCallback<JSONObject> {
  final GarnoLixApiInternal api;
  final GarnoLixAnalysisHandler handler;
  final ConnectionInfo connectionInfo;

  AnalysisResponseCallback(
      final GarnoLixApiInternal api,
      final GarnoLixAnalysisHandler handler,
      final ConnectionInfo connectionInfo) {
    this.api = api;
    this.handler = handler;
    this.connectionInfo = connectionInfo;
  }

  @Override
  public void onResponse(JSONObject result) {
    // On a null response, a terminated api that still has a handler finishes with false. Otherwise
    // the request repeats after 100 ms. retryCount only grows here; no limit is checked.
    if (result == null) {
      if (api.terminated && api.analysisHandler != null) {
        api.finishAnalysis(false);
      } else {
        api.retryCount += 1;
        api.mainHandler.postDelayed(new AnalysisResponseRetryTask(this), 100);
      }
      return;
    }

    ScanConfig config = new ScanConfig();
    config.applyConfig(result);

    // isQuickScan is written on both paths, so a value left by an earlier run is always replaced.
    if (api.quickScan) {
      api.analysisClient.putProperty("isQuickScan", true);
      config.reapplyQuickScanConfig();
    } else {
      api.analysisClient.putProperty("isQuickScan", false);
    }

    api.beginAnalysis(handler, connectionInfo, config, false);
  }
}
