package com.garnolix.androidsdk;

import androidx.annotation.Keep;

/**
 * Interface to handle live view events.
 */
@Keep
public interface GarnoLixLiveViewHandler {
    @Keep
    void onConnected();

    @Keep
    void onConnectFailed();

    @Keep
    void onDisconnected();

    /**
     * Receives the token and room id issued for the live view connection.
     */
    @Keep
    void onTokenReceived(String token, String roomId);

    @Keep
    void onOpenPhoto(String photoId);

    @Keep
    void onClosePhoto();

    @Keep
    void onSnapshotTaken();

    @Keep
    void onToggleFlash();
}
