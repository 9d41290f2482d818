/*
 * Keeps a stack of the app's open activities, follows whole-process foreground and background
 * changes, and routes remote-control commands from the remote API to the activity that should act
 * on them. Activities add and remove themselves through addActivity and removeActivity. Most
 * command handlers read the top of that stack, or walk down it to the topmost MainActivity and
 * finish everything above it. The appLocked and appMinimized flags gate incoming commands, and
 * live view and proxy commands set the lock when they start. Screens opened remotely register
 * terminateReceiver, and its matching broadcast sends the user back to MainActivity.
 */
package com.garnolix.networkanalyzer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixRemoteControlHandler;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.networkanalyzer.base.BaseApplication;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.liveview.LiveViewActiveActivity;
import com.garnolix.networkanalyzer.liveview.LiveViewIntroActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The remote control api handler takes API calls from GarnoLix backend servers
 * and passes the instructions on to the Activities running on the foreground of the app.
 */

public class MainApplication extends BaseApplication implements LifecycleObserver {
    /**
     * Ordered oldest to newest, so the last element is the foreground activity that
     * getTopActivity, the pause and resume checks and the command handlers act on.
     */
    List<Activity> activityStack = new java.util.ArrayList<>();

    /**
     * True while a remote-started live view or proxy screen holds the app; handlers that test
     * isLocked return early while it is set.
     */
    private volatile boolean appLocked;

    /**
     * Serializes the remote command handlers, so each lock and minimized check and the setLocked
     * that follows it in onLiveView and onOpenProxy happen as one step.
     */
    private Object stateLock = new Object();

    AppConfig appConfig;
    AppSettings appSettings;

    /**
     * Set by connectRemoteControl as soon as a connection is requested and cleared on disconnect
     * or failed connect; handlers drive MainActivity only while it is true.
     */
    public boolean remoteConnected = false;
    /**
     * Mirrors process foreground state. While it is true most commands are ignored, and
     * connectRemoteControl reports a failed connect instead of connecting.
     */
    public volatile boolean appMinimized = false;

    /**
     * Registered by onOpenUrl, onLiveView and onOpenProxy, each with its own action filter; it
     * unwinds to MainActivity and then unregisters itself, so one terminate broadcast is handled
     * per registration.
     */
    private BroadcastReceiver terminateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent's string form includes its action, so each of the three terminate actions
            // passes this test.
            if(intent.toString().contains("TERMINATE")){
                Log.d("TERMINATE_RECEIVER", "Intent is: " + intent.toString());
                returnToMainActivity();
                unregisterReceiver(terminateReceiver);
            }
        }
    };

    GarnoLixApi remoteApi;

    /**
     * Registered through the ProcessLifecycleOwner, so it is called when the whole app
     * is sent to the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public synchronized void onAppBackgrounded() {
        if(remoteApi != null)
            remoteApi.appPause();
        // Set after the API is told, so commands arriving from now on are refused by the handlers
        // that check it.
        appMinimized = true;

        try {
            // The top activity may record that it was paused; each screen type has its own hook,
            // and other activity types get none.
            Activity activity = getTopActivity();
            if (activity == null) return; //we may not have any activities running but remote control is running!


            if (activity instanceof LiveViewIntroActivity) {
                ((LiveViewIntroActivity) activity).trackPause();
            } else if (activity instanceof CameraActivity) {
                ((CameraActivity) activity).logPause();
            } else if (activity instanceof MainActivity) {
                ((MainActivity) activity).trackPauseIfRequestingPermission();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counterpart of onAppBackgrounded, fired through the same process-wide registration when the
     * app becomes visible again: it resumes the API, clears appMinimized, then lets the top
     * activity record its permission or camera state.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)


    public synchronized void onAppForegrounded() {
        if (remoteApi != null)
            remoteApi.appResume();
        appMinimized = false;

        try {
            Activity activity = getTopActivity();
            if (activity == null) return; //we may not have any activities running but remote control is running!


            if (activity instanceof LiveViewIntroActivity) {
                ((LiveViewIntroActivity) activity).trackPermissionRequest();
            } else if (activity instanceof CameraActivity) {
                ((CameraActivity) activity).logCameraPermissions();
            } else if (activity instanceof MainActivity) {
                ((MainActivity) activity).trackOpenPermissionsIfRequesting();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Observes the process-wide lifecycle, so the ON_START and ON_STOP methods fire for the
        // app as a whole rather than for each activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    protected void onInject(AppComponent component) {
        component.injectMainApplication(this);
    }




    @Override
    public void onTerminate() {
        disconnectRemoteControl();
        // The receiver is registered only while a remote-opened screen is open.
        if(terminateReceiver!= null)
            try {
                // Throws IllegalArgumentException when the receiver is not currently registered,
                // which is swallowed here.
                unregisterReceiver(terminateReceiver);
            } catch (IllegalArgumentException notRegistered) {
            }
        super.onTerminate();
    }

    /**
     //Remote control activity states lock/unlock
     */
    public synchronized  boolean isLocked() {
        return appLocked;
    }


    public void removeActivity(Activity activity) {
        // Activities compare by identity, so only that instance is removed; an activity not in the
        // list leaves it unchanged.
        activityStack.remove(activity);
    }

    public void addActivity(Activity activity) {
        // Appends at the end, making the new activity the top one.
        activityStack.add(activity);
    }



    public void pauseRemoteControl(Activity activity) {
        if(remoteApi == null) return;
        // Only the top activity may pause the session. With the stack [MainActivity,
        // CameraActivity], the camera screen sits at index 1, which equals size - 1, so it pauses;
        // MainActivity at index 0 does not. An activity missing from the stack gives indexOf -1,
        // which matches only an empty stack.
        if(appConfig.isRemoteControlEnabled() && activityStack.indexOf(activity) == activityStack.size() - 1) { //only call pause if this is the the top most activity
            Log.e("GKGKGK", "pauseRemoteControl" );
            remoteApi.remoteControlPause();
        }
    }

    public void resumeRemoteControl(Activity activity) {
        if(remoteApi == null) return;
        // Same top-of-stack test as pauseRemoteControl, so only the foreground activity resumes
        // the session.
        if(appConfig.isRemoteControlEnabled() && activityStack.indexOf(activity) == activityStack.size() - 1) { //only call resume if this is the the top most activity
            Log.e("GKGKGK", "resumeRemoteControl" );
            remoteApi.remoteControlResume();
        }
    }



    /**
     * Given to the API by connectRemoteControl. Handlers that change screens either post their
     * work to a main-looper Handler or call MainActivity methods directly.
     */
    private final GarnoLixRemoteControlHandler remoteControlHandler = new GarnoLixRemoteControlHandler() {

        public void scheduleReconnect() {
            // Each call starts a new Timer that runs connectRemoteControl once after 5000 ms, so
            // every disconnect or failed connect schedules its own retry.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("GKGKGK", "REMOTE CONTROL trying to reconnect...");
                    connectRemoteControl();
                }
            }, 5000);
        }

        @Override
        public boolean isAppLocked() {
            return isLocked();
        }

        @Override
        public boolean isAppMinimized() {
            return appMinimized;
        }


        @Override
        public void onFeaturesRequested() {
            // Reports the three command types this app supports. It is sent on request and again
            // after a scan, live view or proxy starts.
            ArrayList<String> features = new ArrayList<>();
            features.add("RunScan");
            features.add("RunProxy");
            features.add("RunLiveView");
            remoteApi.remoteControlSendFeatures(features);
        }

        @Override
        public void onDisconnected() {
            remoteConnected = false;
            // Retries only while some activity is on the stack, so reconnection stops once the
            // stack is empty.
            if (activityStack.size() > 0)
                this.scheduleReconnect();

            Log.e("GKGKGK", "REMOTE CONTROL onDisconnected");
            CrashlyticsLog.log("REMOTE CONTROL disconnected");

        }

        @Override
        public void onConnected() {
            Log.e("GKGKGK", "REMOTE CONTROL onConnected");
        }

        @Override
        public void onConnectFailed() {
            remoteConnected = false;

            // Same retry rule as onDisconnected; together with connectRemoteControl this repeats
            // every 5 seconds while the app is minimized.
            if (activityStack.size() > 0) {
                this.scheduleReconnect();
            }
            Log.e("GKGKGK", "REMOTE CONTROL onConnectFailed");
        }

        @Override
        public void onStartScan() {

            synchronized(stateLock) {
                if(isLocked() || appMinimized)return;
                Log.e("GKGKGK", "REMOTE CONTROL START SCAN");
                // findMainActivity finishes every activity above MainActivity even when
                // remoteConnected is false and the scan then does not start.
                Activity activity = findMainActivity();
                if (activity != null && remoteConnected) {
                    ((MainActivity) activity).startAnalysisFromRemote();
                    //send what features we're currently available:
                    onFeaturesRequested();
                }
            }
        }

        @Override
        public void onOpenUrl(String url) {
            synchronized(stateLock) {
                if(isLocked() || appMinimized) return;
                Log.e("GKGKGK", "Remote control url is: " + url);
                // The work runs on the main thread 500 ms later, after stateLock is released, so
                // the top of the stack is read again inside run. An OpenUrlActivity already on top
                // gets the URL unless it is paused; otherwise the app unwinds to MainActivity,
                // registers terminateReceiver for OPEN_URL_TERMINATE and opens the URL there.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    public void run() {

                        if (activityStack.size() > 0 && activityStack.get(activityStack.size() - 1) instanceof OpenUrlActivity) {
                            boolean isPaused = ((OpenUrlActivity)activityStack.get(activityStack.size() - 1)).isPaused();
                            if(!isPaused) {
                                ((OpenUrlActivity) activityStack.get(activityStack.size() - 1)).loadUrl(url, false);
                            }

                        } else {
                            Activity activity = findMainActivity();
                            if(activity != null)
                                ((MainActivity)activity).setWaitingForResult(true);

                            if (activity != null && remoteConnected) {
                                IntentFilter terminate = new IntentFilter("OPEN_URL_TERMINATE");
                                registerReceiver(terminateReceiver, terminate);
                                ((MainActivity) activity).openUrlFromRemote(url);
                            }
                        }

                    }
                }, 500);

            }
        }

        @Override
        public synchronized void onSpeedTest() {
            Log.e("GKGKGK", "REMOTE CONTROL SPEED TEST");
        }

        @Override
        public void onEndSession() {
            Log.e("GKGKGK", "REMOTE CONTROL END SESSION");
        }

        @Override
        public void onPhotoReceived(String photoUrl) {
            handlePhotoReceived(photoUrl);
        }


        @Override
        public void onLiveView() {
            synchronized(stateLock) {
                if(isLocked() || appMinimized) return;
                // The lock is taken before any work and kept on success, so later commands are
                // refused while live view runs; it is released at once if MainActivity is missing
                // or remote control is not connected.
                setLocked(true);

                Log.e("GKGKGK", "REMOTE CONTROL LIVE VIEW");

                Activity activity = findMainActivity();
                if(activity != null)
                    ((MainActivity)activity).setWaitingForResult(true);

                if (activity != null && remoteConnected) {
                    ((MainActivity) activity).openLiveViewFromRemote();


                    // A SELECTED_LIVE_VIEW_TERMINATE broadcast returns the app to MainActivity
                    // through terminateReceiver.
                    IntentFilter terminate = new IntentFilter("SELECTED_LIVE_VIEW_TERMINATE");
                    registerReceiver(terminateReceiver, terminate);

                    onFeaturesRequested();
                } else {
                    setLocked(false);
                }
            }
        }

        @Override
        public void onCloseLiveView() {
            synchronized(stateLock) {
                if(isLocked() || appMinimized) return;
                Activity activity = getTopActivity();
                if(activity == null) return;

                // blockJoin(true) is set on a live view screen before the unwind.
                if (activity instanceof LiveViewActiveActivity) {
                    LiveViewActiveActivity liveViewActivity = (LiveViewActiveActivity) activity;
                    liveViewActivity.blockJoin(true);
                }


                // A zero delay still posts the unwind to the main looper, so it runs after this
                // callback returns.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        returnToMainActivity();
                    }
                }, 0);

            }
        }

        @Override
        public void onAnalysisFragmentRequest(JSONObject data) {
            synchronized(stateLock) {
                if(isLocked() || appMinimized) return;
                Log.e("GKGKGK", "REMOTE CONTROL ANALYSIS FRAGMENT" + data.toString());
                // findMainActivity yields a MainActivity or null, so the cast holds.
                MainActivity mainActivity = (MainActivity) findMainActivity();
                if(mainActivity != null)
                    mainActivity.setWaitingForResult(true);

                if (mainActivity != null && remoteConnected) {
                    mainActivity.startAnalysisFragmentFromRemote(data);
                }
            }
        }

        @Override
        public void onCloseProxy() {
            synchronized(stateLock) {
                if(isLocked() || appMinimized) return;
                returnToMainActivity();
            }
        }

        @Override
        public void onOpenProxy() {
            synchronized(stateLock) {

                if(isLocked() || appMinimized) return;
                // Set inside stateLock right after the check and, as in onLiveView, released
                // below when MainActivity is missing or remote control is disconnected.
                setLocked(true);

                Log.e("GKGKGK", "REMOTE CONTROL OPEN PROXY");
                Activity activity = findMainActivity();
                if(activity != null)
                    ((MainActivity)activity).setWaitingForResult(true);

                if (activity != null && remoteConnected) {
                    ((MainActivity) activity).openModemCheckFromRemote();

                    // ModemCheckActivity sends this action when a check it was asked to run by the
                    // agent is cancelled or backed out of.
                    IntentFilter terminate = new IntentFilter("OPENING_PROXY_ACTIVITY_TERMINATE");
                    registerReceiver(terminateReceiver, terminate);

                    onFeaturesRequested();
                } else {
                    setLocked(false);
                }
            }
        }

        @Override
        public void onOpenCamera() {
            synchronized(stateLock) {
                if(isLocked() || appMinimized) return;
                // Unlike live view and proxy, opening the camera takes no lock and registers no
                // terminate receiver.
                Activity activity = findMainActivity();
                if(activity != null)
                    ((MainActivity)activity).setWaitingForResult(true);

                if (activity != null && remoteConnected) {
                    ((MainActivity) activity).openCameraFromRemote();
                }
            }
        }




        @Override
        public void onCloseImage() {
            synchronized(stateLock) {
                if(isLocked() || appMinimized) return;
                // When a photo view is on top, findMainActivity is called to finish every activity
                // above the topmost MainActivity, which closes the photo view.
                if (activityStack.size() > 0 && activityStack.get(activityStack.size() - 1) instanceof ViewPhotoActivity) {
                    findMainActivity();
                }
            }
        }


        @Override
        public void onSharePointer(float x, float y) {
            // Pointer events skip the lock and minimized checks; they go to a live view or photo
            // view on top and are dropped for any other activity.
            Activity activity = getTopActivity();
            if(activity == null) return;

            if (activity instanceof LiveViewActiveActivity) {
                LiveViewActiveActivity liveViewActivity = (LiveViewActiveActivity) activity;
                liveViewActivity.movePointer(x, y);
            }

            if (activity instanceof ViewPhotoActivity) {
                ViewPhotoActivity photoViewActivity = (ViewPhotoActivity) activity;
                photoViewActivity.updatePointer(x, y);
            }
        }

        @Override
        public void onSharePointerEnd() {
            Activity activity = getTopActivity();
            if(activity == null) return;

            if (activity instanceof LiveViewActiveActivity) {
                LiveViewActiveActivity liveViewActivity = (LiveViewActiveActivity) activity;
                liveViewActivity.hidePointer();
            }
            if (activity instanceof ViewPhotoActivity) {
                ViewPhotoActivity photoViewActivity = (ViewPhotoActivity) activity;
                photoViewActivity.hidePointer();
            }
        }

        @Override
        public void onEndAnalysis() {
            synchronized(stateLock) {
                // Blocked only by minimized state, not by the lock.
                if(appMinimized) return;
                remoteApi.destroy();
            }
        }

        // Posted to the main looper. At run time it does nothing when live view is on top, the app
        // is minimized, or MainActivity reports the user state screen-analysis-resume; otherwise
        // it unwinds to MainActivity and opens the photo. It synchronizes on the application
        // object, the monitor used by isLocked and setLocked, rather than on stateLock.
        private void handlePhotoReceived(final String photoUrl) {
            Handler mainHandler = new Handler(getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Activity activity = getTopActivity();
                    if(activity == null) return;
                    synchronized(MainApplication.this) {
                        if (activity instanceof LiveViewActiveActivity || appMinimized) {
                            return;
                        }
                        Activity mainActivity = findMainActivity();
                        // Without a MainActivity there is nothing to open the photo from.
                        if (mainActivity == null) return;
                        String userState = ((MainActivity) mainActivity).getUserState();

                        if (userState.equals("screen-analysis-resume")) return;

                        ((MainActivity) mainActivity).setWaitingForResult(true);
                        ((MainActivity) mainActivity).openPhotoFromRemote(photoUrl);
                    }

                }
            };
            mainHandler.post(myRunnable);
        }
    };

    /**
     * Walks the stack from top to bottom on the main thread, finishing each activity that is not a
     * MainActivity. Each MainActivity instead has its pager moved, without animation, to the index
     * prepareModemCheck returns; a negative index leaves the page as it is. For the stack
     * [MainActivity, CameraActivity, ViewPhotoActivity], both upper screens are finished and
     * MainActivity changes page. Unlike findMainActivity it does not stop at the first
     * MainActivity.
     */
    public void returnToMainActivity() {
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                for(int i = activityStack.size() - 1; i >= 0; i--){
                    Activity act = activityStack.get(i);
                    if(!(act instanceof MainActivity)) {
                        act.finish();
                    }else {
                        MainActivity mainAct = (MainActivity) act;
                        int viewIndex = mainAct.prepareModemCheck();
                        if(viewIndex >= 0)
                            mainAct.getPager().setCurrentItem(viewIndex, false);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    // Finishes every activity above the topmost MainActivity and returns it, or null if there is none
    private Activity findMainActivity() {
        int count = activityStack.size() - 1;
        while (count >= 0){
            Activity act = activityStack.get(count);
            if (act instanceof MainActivity){
                return act;
            }else{
                // finish only asks the activity to close; it stays in activityStack until it is
                // passed to removeActivity.
                act.finish();
            }
            count --;
        }
        return null;
    }

    /**
     * Synchronized on the application, the same monitor as isLocked and handlePhotoReceived.
     */
    public synchronized void setLocked(boolean appLock) {
        appLocked = appLock;
    }

    public void connectRemoteControl() {
        // Does nothing when remote control is disabled. While minimized it calls onConnectFailed,
        // which clears remoteConnected and, if activities remain, retries in 5 seconds, so
        // attempts repeat until the app is foregrounded.
        if(!appConfig.isRemoteControlEnabled()) return;
        if (appMinimized) {
            remoteControlHandler.onConnectFailed();
            return;
        }

        // The client is created once, with the stored client id when there is one, and reused on
        // later calls.
        if(remoteApi == null) {
            UUID clientId = appSettings.getClientId();

            if (clientId != null) {
                remoteApi = GarnoLixApi.getInstance(this, appSettings.getApiKey(), clientId);
            } else {
                remoteApi = GarnoLixApi.getInstance(this, appSettings.getApiKey());
            }
        }
        Log.e("GKGKGK", "connectRemoteControl" );
        remoteApi.setRemoteControlHandler(remoteControlHandler);
        remoteApi.connectRemoteControlClient();
        // Set once the connection is requested, not when onConnected arrives; onConnected leaves
        // it unchanged.
        remoteConnected = true;

    }

    public void disconnectRemoteControl() {
        // remoteConnected is not cleared here; only onDisconnected and onConnectFailed clear it.
        if(remoteApi == null) return;

        Log.e("GKGKGK", "disconnectRemoteControl" );
        remoteApi.disconnectRemoteControlClient();
    }


    private Activity getTopActivity() {
        // An empty stack gives index -1 and returns null.
        int index = activityStack.size() -1;
        if(index < 0) return  null;
        try {
            return activityStack.get(index);
        } catch(Exception e) {
            // Also turns an index that went out of range, if the list shrank between the size read
            // and get, into null.
            return null;
        }

    }




}
