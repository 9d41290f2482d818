package com.garnolix.androidsdk;

import androidx.annotation.Keep;

import org.json.JSONObject;

/**
 * Interface to handle remote control session events.
 */
@Keep
public interface GarnoLixRemoteControlHandler {
    void onConnected();

    void onConnectFailed();

    void onDisconnected();

    void onOpenUrl(String url);

    void onOpenCamera();

    void onSpeedTest();

    void onOpenProxy();

    void onCloseProxy();

    /**
     * Pointer position shared by the remote side; onSharePointerEnd follows when sharing stops.
     */
    void onSharePointer(float x, float y);

    void onSharePointerEnd();

    void onPhotoReceived(String photoId);

    void onAnalysisFragmentRequest(final JSONObject fragment);

    void onLiveView();

    void onCloseImage();

    void onCloseLiveView();

    void onStartScan();

    void onFeaturesRequested();

    void onEndAnalysis();

    void onEndSession();

    /**
     * Queried by the session rather than notified, so implementations must answer immediately.
     */
    boolean isAppLocked();

    boolean isAppMinimized();
}
