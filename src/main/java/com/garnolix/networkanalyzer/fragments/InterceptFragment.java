/*
 * Offers a menu of actions (scan, modem check, photo send, live view and speed test) and reports
 * the chosen one through actionCallback. The enable methods record a flag and show the matching
 * button if it is already bound, and setUpViews shows the buttons whose flags are set, so the
 * enable calls may come before or after the views exist. A shared pending flag lets only the first
 * tap on any button through, until resetLoading clears it and hides the loading overlay; onResume
 * also runs resetLoading.
 */
package com.garnolix.networkanalyzer.fragments;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.onenz.R;

@TypeBinding(id=R.layout.fragment_02_5_intercept)
public class InterceptFragment extends BaseUserFragment {
    GarnoLixHelper garnoLixHelper;
    Activity activity;
    @FieldBinding(id= R.id.intercept_scan_button) public View scanButton;
    @FieldBinding(id= R.id.intercept_modem_check_button) public View modemCheckButton;
    @FieldBinding(id= R.id.intercept_photo_button) public View photoButton;
    @FieldBinding(id=R.id.live_view_button) public View liveViewButton;
    @FieldBinding(id=R.id.intercept_loading_wrapper) public View loadingWrapper;
    @FieldBinding(id=R.id.speed_test_button) public View speedTestButton;

    /**
     * Shared by all five click listeners: once set, further taps on any button are ignored until
     * resetLoading.
     */
    private boolean actionPending = false;
    private boolean modemCheckEnabled = false;
    private boolean photoSendEnabled = false;
    private boolean liveViewEnabled = false;
    private boolean speedTestEnabled = false;

    MainThreadCallback<InterceptAction> actionCallback;

    public InterceptFragment(){

    }

    /**
     * The button may still be null before setUpViews; the flag then carries the request into
     * setUpViews.
     */
    public void enableModemCheck(boolean _enabled){
        modemCheckEnabled = _enabled;
        if(modemCheckButton != null) modemCheckButton.setVisibility(View.VISIBLE);
        Log.i("Fragment025Intercept", "ENABLING MODEM CHECk");
    }

    public void enablePhotoSend(boolean _enabled){
        photoSendEnabled = _enabled;
        if(photoButton != null) photoButton.setVisibility(View.VISIBLE);
        Log.i("Fragment025Intercept", "ENABLING PHOTO SEND");

    }

    public void enableLiveView(boolean _enabled){
        liveViewEnabled = _enabled;
        if(liveViewButton != null) liveViewButton.setVisibility(View.VISIBLE);
    }

    public void enableSpeedTest(boolean _enabled){
        speedTestEnabled = _enabled;
        if(speedTestButton != null) speedTestButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();
        // Replays flags set before the views existed; these lines and the listener setup below
        // expect every button to be bound.
        if(photoSendEnabled) photoButton.setVisibility(View.VISIBLE);
        if(modemCheckEnabled) modemCheckButton.setVisibility(View.VISIBLE);
        if(liveViewEnabled) liveViewButton.setVisibility(View.VISIBLE);
        if(speedTestEnabled) speedTestButton.setVisibility(View.VISIBLE);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking and setting actionPending happen under the fragment's lock, and the
                // callback runs while the lock is held.
                synchronized (InterceptFragment.this){
                    if(actionPending) return;
                    actionPending = true;
                    // actionCallback must be set before the first tap.
                    actionCallback.onResult(InterceptAction.SCAN);
                }
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionPending) return;
                actionPending = true;
                actionCallback.onResult(InterceptAction.SEND_PHOTO);
            }
        });

        modemCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (InterceptFragment.this){
                    if(actionPending) return;
                    actionPending = true;
                    actionCallback.onResult(InterceptAction.MODEM_CHECK);
                }
            }
        });

        liveViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionPending) return;
                actionPending = true;
                actionCallback.onResult(InterceptAction.LIVE_VIEW);
            }
        });

        speedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionPending) return;
                actionPending = true;
                actionCallback.onResult(InterceptAction.SPEED_TEST);
            }
        });
    }

    /**
     * Null-checks the overlay, so it can run before the views exist; clearing actionPending lets
     * the buttons through again.
     */
    public void resetLoading(){

        if(loadingWrapper != null) loadingWrapper.setVisibility(View.GONE);
        actionPending = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, a pending action is cleared, so the buttons respond
        // again.
        resetLoading();
    }

    public void setActionCallback(MainThreadCallback<InterceptAction> actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Only shows the overlay; it leaves actionPending alone, since the click listeners set that
     * themselves.
     */
    public void showLoading(){
        loadingWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * One value per button, passed to actionCallback.
     */
    public enum InterceptAction{
        SCAN,
        MODEM_CHECK,
        SEND_PHOTO,
        LIVE_VIEW,
        SPEED_TEST
    }
}
