/*
 * Runs the modem check screen: it holds a full wake lock while open, connects a proxy client
 * through the remote API, and shows connecting, connected, waiting-for-network or finished states.
 * The proxy handler's callbacks drive the animations and status text, and an unexpected proxy
 * disconnect schedules a reconnect one second later. A connectivity receiver, registered from
 * onResume to onPause, drops the proxy when the network goes and reconnects it when it returns.
 * The stopped flag, set by cancel, back or onStop, suppresses reconnects. When the screen was
 * opened for the agent, leaving it by cancel or back broadcasts OPENING_PROXY_ACTIVITY_TERMINATE,
 * which MainApplication's terminate receiver handles.
 */
package com.garnolix.networkanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixProxyHandler;
import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * ModemCheckActivity connects the proxy client and shows the user's modem check status
 */

public class ModemCheckActivity extends BaseActivity {
    /**
     * Acquired in onCreate and released by back, cancel or onDestroy.
     */
    PowerManager.WakeLock wakeLock;
    private LinearLayout checkLayout;
    private LinearLayout doneLayout;
    private View cancelButton;
    private View startOverButton;
    private TextView statusText;
    private Timer retryTimer;
    private ImageView connectedImage;
    private ImageView connectingImage;
    private AnimationDrawable connectedAnimation;
    private AnimationDrawable connectingAnimation;
    private boolean requestedByAgent;
    private View waitingForWifiView;
    /**
     * Starts true and changes only when connectivity does, so the receiver reacts only to
     * transitions. It follows any active network, not only Wi-Fi.
     */
    private boolean wifiConnected = true;
    GarnoLixHelper eventLogger;
    AppConfig localizer;
    HeaderBinder headerHelper;
    ConnectivityManager connectivityManager;
    private AppSettings settings;


    private final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);


    private void releaseWakeLock() {
        try {
            // The isHeld check lets these release paths run in any order and more than once
            // without a second release.
            if(wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // stopped and backPressed are set before disconnecting, so the resulting onDisconnected
        // neither schedules a retry nor shows the done layout.
        stopped = true;
        backPressed = true;
        api.disconnectProxyClient();
        releaseWakeLock();
        if(requestedByAgent) {
            Intent intent = new Intent("OPENING_PROXY_ACTIVITY_TERMINATE");
            sendBroadcast(intent);
        }
        finish();

    }

    //when set, the proxy client is not connected or disconnected by this activity
    public static boolean skipConnect = false;

    private GarnoLixApi api;
    /**
     * Read on the retry timer's thread, hence volatile; this class never sets it back to false.
     */
    private volatile boolean stopped = false;
    private boolean backPressed = false;
    /**
     * Lets onDisconnected record the modem-check-finished state only when the disconnect came from
     * Cancel.
     */
    private boolean cancelRequested = false;

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Uses the activity's monitor, the same one as onStop.
            synchronized (ModemCheckActivity.this) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();


                    // Reacts only to changes in connectivity. A lost connection drops the proxy,
                    // and its return reconnects it unless the check stopped or skipConnect is set.
                    if (wifiConnected == false && connected) {
                        wifiConnected = true;
                        waitingForWifiView.setVisibility(View.GONE);
                        if (stopped || skipConnect) return;
                        api.connectProxyClient();
                        connectingImage.setVisibility(View.VISIBLE);

                    } else if (wifiConnected && connected == false) {
                        wifiConnected = false;
                        waitingForWifiView.setVisibility(View.VISIBLE);
                        api.disconnectProxyClient();
                        connectedImage.setVisibility(View.INVISIBLE);
                        connectingImage.setVisibility(View.INVISIBLE);
                        statusText.setText(" ");
                    }
                }
            }
        }
    };


     public final GarnoLixProxyHandler proxyHandler = new GarnoLixProxyHandler() {

        @Override
        public void onConnecting() {
            // Proxy callbacks update views only through runOnUiThread.
            ModemCheckActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(localizer.getTranslationOr("ConnectingLabelText", R.string.modem_status_connecting));


                    checkLayout.setVisibility(View.VISIBLE);
                    doneLayout.setVisibility(View.GONE);

                    connectingImage.setVisibility(View.VISIBLE);
                    connectedImage.setVisibility(View.INVISIBLE);
                    connectingAnimation.start();
                }
            });


        }

        @Override
        public void onConnected() {
            ModemCheckActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(localizer.getTranslationOr("ConnectedLabelText", R.string.modem_status_connected));

                    checkLayout.setVisibility(View.VISIBLE);
                    doneLayout.setVisibility(View.GONE);

                    connectedImage.setVisibility(View.VISIBLE);
                    connectingImage.setVisibility(View.INVISIBLE);
                    connectedAnimation.start();

                }
            });

        }


        @Override
        public void onDisconnected() {

            ModemCheckActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // After a stop, the done layout appears only when the screen was not opened
                    // for the agent and was not left with back. Example: Cancel on a user-opened
                    // screen with the network up reaches here with stopped and cancelRequested
                    // true, shows the done layout and logs modem-check-finished.
                    if(stopped) {
                        if(!requestedByAgent && !backPressed) {
                            checkLayout.setVisibility(View.GONE);
                            doneLayout.setVisibility(View.VISIBLE);
                        }
                        if(cancelRequested) {
                            eventLogger.setUserState("modem-check-finished");
                        }
                    } else {
                        if (wifiConnected) {
                            // An unexpected disconnect reconnects after 1000 ms. onStop cancels
                            // this timer, and the run method checks wifiConnected and stopped again
                            // because Wi-Fi may drop, or the user cancel, during the delay.
                            retryTimer = new Timer();
                            retryTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if(wifiConnected && !stopped)
                                        api.connectProxyClient();
                                }
                            }, 1000);

                            connectedImage.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().inject(this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on. It is acquired with no timeout, so it stays
        // held until releaseWakeLock runs.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Garnolix::ProxyWakelock");
        wakeLock.acquire();


        setContentView(R.layout.activity_modem_check);
        View headerWrapper = findViewById(R.id.header_username_wrapper);
        headerHelper.bindHeader(headerWrapper);

        settings = new AppSettings(getApplicationContext());


        // With a stored client id, both the event logger and the API client are set up with it;
        // otherwise the API key alone is used.
        UUID clientId = settings.getClientId();
        if(clientId!= null) {
            eventLogger.initWithApiKeyAndUuid(settings.getApiKey(), clientId);
            this.api = GarnoLixApi.getInstance(this, settings.getApiKey(), clientId);
        }
        else {
            eventLogger.initWithApiKey(settings.getApiKey());
            this.api = GarnoLixApi.getInstance(this, settings.getApiKey());
        }
        api.setCheckForBatterySaver(true);

        checkLayout = findViewById(R.id.modem_check_linearlayout);;
        doneLayout = findViewById(R.id.modem_check_done_linearlayout);


        // Opened for the agent when the intent carries REQUEST_FROM_AGENT set to true.
        requestedByAgent = this.getIntent().getBooleanExtra("REQUEST_FROM_AGENT", false);
        cancelButton = findViewById(R.id.modem_check_cancel_connection_button);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {


                stopped = true;
                cancelRequested = true;



                api.disconnectProxyClient();

                // An agent-opened check closes at once and broadcasts the terminate action, so the
                // application returns to MainActivity.
                if(requestedByAgent) {
                    finish();
                    releaseWakeLock();
                    Intent intent = new Intent("OPENING_PROXY_ACTIVITY_TERMINATE");
                    sendBroadcast(intent);
                    return;
                }

                // With the network up, the done layout is left to onDisconnected; with it down, it
                // is shown here directly.
                if(!wifiConnected) {
                    checkLayout.setVisibility(View.GONE);
                    doneLayout.setVisibility(View.VISIBLE);
                }
                releaseWakeLock();
            }
        });

        startOverButton = findViewById(R.id.start_over_button);
        startOverButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
               finish();

            }
        });


        statusText = findViewById(R.id.modem_check_status);
        connectedImage = findViewById(R.id.modem_connected_animation);
        connectedAnimation = (AnimationDrawable) connectedImage.getDrawable();
        connectingImage = findViewById(R.id.modem_connecting_animation);
        connectingAnimation = (AnimationDrawable) connectingImage.getDrawable();

        waitingForWifiView = findViewById(R.id.modem_check_waiting_for_wifi_wrapper);

        // With skipConnect set, no handler is attached, no connection is made and no
        // OPENING_PROXY_ACTIVITY broadcast is sent.
        if(skipConnect == false) {
            api.setProxyClientHandler(proxyHandler);

            api.connectProxyClient();
            Intent intent = new Intent("OPENING_PROXY_ACTIVITY");
            sendBroadcast(intent);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }



    @Override
    protected void onPause(){
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(connectivityReceiver);
        // Remote control is paused only when the screen is being hidden, not when it is finishing.
        if(!isFinishing()) {
            eventLogger.setUserState("pause");
            ((MainApplication)getApplication()).pauseRemoteControl(this);

        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityReceiver, connectivityFilter);
        // The user state follows whichever layout is showing when the screen returns.
        if(doneLayout.getVisibility() == View.VISIBLE)
            eventLogger.setUserState("modem-check-finished");
        else
            eventLogger.setUserState("selected-modem-check");
    }

    @Override
    protected synchronized void onStop() {
        super.onStop();

        // Once stopped, the screen never reconnects, even if it is shown again; a pending retry is
        // cancelled as well.
        stopped = true;

        if(retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }

        // With skipConnect set, the proxy connection is left as it is.
        if(skipConnect) return;
        api.disconnectProxyClient();
    }







}
