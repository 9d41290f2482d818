/*
 * Runs a paged onboarding and network-analysis flow. It starts with an intro and EULA slide and an
 * optional API-key slide, then adds slides chosen from app configuration: username, intercept
 * menu, analysis intro, analysis, then self-help or speed test, then finished. Slide and dialog
 * callbacks move the pager, start the analysis through garnoLixHelper and report a user-state
 * string for the screen in view; they are registered again on each onResume. Remote-control entry
 * points post to the main looper, launch another activity and register a one-shot receiver that
 * clears the waiting-for-result flag. An application-wide lock on MainApplication blocks
 * overlapping actions and is released on pause, back, errors and analysis completion.
 */
package com.garnolix.networkanalyzer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.garnolix.androidsdk.GarnoLixAnalysisHandler;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.networkanalyzer.base.BaseIntroActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.FontLoader;
import com.garnolix.networkanalyzer.camera.IntroIndicatorController;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.AppRatingDialog;
import com.garnolix.networkanalyzer.dialogs.GettingConfigDialog;
import com.garnolix.networkanalyzer.dialogs.LocationConfirmationDialog;
import com.garnolix.networkanalyzer.dialogs.LocationDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.LocationPermissionDialog;
import com.garnolix.networkanalyzer.dialogs.LocationStillDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetHealthCheckDialog;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialog;
import com.garnolix.networkanalyzer.dialogs.SpeedTestDialog;
import com.garnolix.networkanalyzer.fragments.AnalysisFragment;
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragment;
import com.garnolix.networkanalyzer.fragments.ApiKeyFinderFragment;
import com.garnolix.networkanalyzer.fragments.BaseFragment;
import com.garnolix.networkanalyzer.fragments.IntroFragment;
import com.garnolix.networkanalyzer.fragments.FinishedFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.NoUsernameFragment;
import com.garnolix.networkanalyzer.fragments.SelfHelpFragment;
import com.garnolix.networkanalyzer.fragments.SpeedTestFragment;
import com.garnolix.networkanalyzer.liveview.LiveViewIntroActivity;
import com.garnolix.onenz.R;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Relies on the base class for pager, mPagerAdapter, addSlide, getSlides and getPager. Slides are
 * appended in order, so every "+1" or "-1" pager move below depends on the order in which addSlide
 * was called.
 */
public class MainActivity extends BaseIntroActivity
{
    /**
     * None of the fields down to speedTestDialog are assigned in this class; onCreate calls
     * injectMainActivity before settings is first read, and every callback below assumes these
     * references are set.
     */
    AppSettings settings;
    GarnoLixHelper garnoLixHelper;
    AppConfig appConfig;
    IntroFragment introSlide;
    NoUsernameFragment noUsernameSlide;
    ApiKeyFinderFragment apiKeyFinderSlide;
    InterceptFragment interceptSlide;
    AnalysisIntroFragment analysisIntroSlide;
    AnalysisFragment analysisSlide;
    FinishedFragment finishedSlide;
    SpeedTestFragment speedTestSlide;
    SelfHelpFragment selfHelpSlide;

    LocationPermissionDialog locationPermissionDialog;
    GettingConfigDialog gettingConfigDialog;

    NoWifiDialog noWifiDialog;
    NoInternetDialog noInternetDialog;
    NoInternetHealthCheckDialog noInternetHealthCheckDialog;
    LocationDisabledDialog locationDisabledDialog;
    LocationStillDisabledDialog locationStillDisabledDialog;
    LocationConfirmationDialog locationConfirmationDialog;
    SavingDataDialog savingDataDialog;
    AppRatingDialog appRatingDialog;
    IntroIndicatorController indicatorController;
    InputMethodManager inputMethodManager;
    SpeedTestDialog speedTestDialog;

    /**
     * Filled only when requestReviewFlow succeeds; showAppRating does nothing while it is null.
     */
    private ReviewInfo reviewInfo;

    /**
     * Replaced with a new instance on each requestInAppReview call; showAppRating uses whichever
     * instance was created last.
     */
    private ReviewManager reviewManager;
    /**
     * Loaded from settings in onCreate and set to true by eulaAcceptedCallback. While false, the
     * dynamic-link listener may apply a deep link, and onResume will not re-prompt for the
     * location permission.
     */
    private boolean hasAcceptedEula;

    /**
     * Resolved in this order: stored settings, then the string resource in onCreate, then the
     * API-key slide or a deep link. It stays null when none of these supplies a key, and a null
     * key sends the EULA step to the API-key slide.
     */
    private String garnoLixApiKey;
    /**
     * Null until a username is generated, entered, read from settings or taken from a deep link.
     * Several flows call generateUsername only while this is null.
     */
    private String garnoLixUsername;
    /**
     * Set when data is persisted while the activity is paused; the next onResume jumps to the last
     * slide and clears it.
     */
    private boolean forceLastPage;
    private boolean isPaused;
    /**
     * Set once analysis data is persisted. Until then, back sends the task to the background
     * instead of leaving the activity.
     */
    private boolean hasSentData;
    /**
     * Set just before this activity launches another of its own screens, so the resulting onPause
     * does not report a "pause" state. onResume clears it.
     */
    private boolean isOpeningActivity;
    /**
     * The first services-disabled report shows the first location dialog; every later report shows
     * the still-disabled dialog instead.
     */
    private boolean locationDisabledShown;
    /**
     * Set when the user declines to open settings from the still-disabled dialog; after that,
     * onLocationServicesDisabled returns false without showing anything.
     */
    private boolean ignoreLocationDisabled;

    /**
     * Only interceptActionCallback synchronizes on this object; it makes the check-and-set of the
     * application lock atomic within this activity.
     */
    private Object lock = new Object();

    /**
     * True from onAnalysisStarted until completion or persistence. It gates the username retry,
     * the "User minimized app" event and the back-button handling.
     */
    private boolean isAnalysisRunning = false;
    /**
     * The system permission dialog pauses the activity. This flag makes onPause skip exactly one
     * pause report and is then cleared.
     */
    private boolean skipNextPause = false;
    /**
     * True from the moment a permission request is planned until onRequestPermissionsResult. While
     * true, pauses are not reported and trackScreenResume reports "open-permissions".
     */
    private boolean isRequestingPermission = false;
    /**
     * True only while the explanation dialog shown after EULA acceptance is waiting;
     * trackScreenResume uses it on the intro slide.
     */
    private boolean isShowingPermissionPrompt = false;
    private boolean detailsOpened = false;
    /**
     * Cleared when the permission explanation dialog is shown from the EULA step or from onResume,
     * and never set back to true, so onResume re-prompts at most once per activity instance.
     */
    private boolean shouldPromptPermission = true;
    /**
     * onResume sets this on each path except the permission re-prompt, so the rating dialog is
     * considered at most once per activity instance, either on resume or after a permission
     * result.
     */
    private boolean ratingPromptHandled = false;
    /**
     * This flag and the next one only steer which state trackScreenResume reports; the location
     * callbacks clear them when settings are opened.
     */
    private boolean showingLocationDisabled = false;
    private boolean showingLocationStillDisabled = false;

    /**
     * Prevents a second battery-saver dialog while one is open; it is cleared on cancel or on the
     * "no" button.
     */
    private boolean showingBatterySaverDialog = false;
    // suppresses pause and resume tracking while waiting for a result
    private boolean waitingForResult = false;

    /**
     * One instance is shared by every remote action. Each action registers it under its own action
     * name, and the first broadcast that arrives ends the wait.
     */
    private BroadcastReceiver waitingForResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MAIN_ACTIVITY", "Intent is: " + intent.toString());
            setWaitingForResult(false);
            // Unregistering here makes the receiver one-shot; the next remote action registers it
            // again. If no broadcast ever arrives, onDestroy unregisters it instead.
            unregisterReceiver(this);
        }
    };

    // opens the in-app review once the rating dialog is dismissed
    private final MainThreadCallback<Void> appRatingDismissCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            // The setting is cleared right after the review request starts; the request itself
            // finishes later in its completion listener.
            requestInAppReview();
            settings.setShowAppRatingDialog(false);
        }
    };

    /**
     * Runs when the intro slide's next action fires after EULA acceptance. On Android M and later
     * without fine location, the explanation dialog shows first and its dismissal continues in
     * locationPermissionCallback; otherwise a known key fetches the remote config, and a missing
     * key adds the API-key slide.
     */
    private final MainThreadCallback<Void> eulaAcceptedCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            Log.i("MainActivity", "User accepted EULA");
            introSlide.markEulaAccepted();
            hasAcceptedEula = true;
            settings.setHasAcceptedEula(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                garnoLixHelper.setUserState("location-permissions-prompt");
                isShowingPermissionPrompt = true;
                // Cleared so that onResume does not show a second copy of the dialog this branch
                // just opened.
                shouldPromptPermission = false;
                locationPermissionDialog.show(getSupportFragmentManager(), "Dialog01LocationPermission");
            }
            else if (garnoLixApiKey != null) {
                fetchRemoteConfig();
            }
            else {
                // The slide must be appended before the pager moves; otherwise "+1" would point
                // past the last slide and the pager would stay on the intro.
                addSlide(apiKeyFinderSlide);
                apiKeyFinderSlide.focusFirstField();
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        }
    };

    /**
     * Dismissing the explanation dialog triggers the real system request. Request code 12935741 is
     * used when no request is pending yet, and onRequestPermissionsResult continues the onboarding
     * only for that code. When the dialog came from onResume or the API-key flow,
     * isRequestingPermission is already true, so code 12935742 is used and only the rating check
     * follows. Below Android M nothing happens.
     */
    private final MainThreadCallback<Void> locationPermissionCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            isShowingPermissionPrompt = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isRequestingPermission) {
                // Consumed by the onPause caused by the system dialog, so that pause is not
                // reported.
                skipNextPause = true;
                isRequestingPermission = true;
                garnoLixHelper.setUserState("open-permissions");
                MainActivity.this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 12935741);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isRequestingPermission = true;
                garnoLixHelper.setUserState("open-permissions");
                MainActivity.this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 12935742);
            }
        }
    };

    /**
     * Handles the intercept menu buttons. The application lock is tested and set inside the
     * synchronized block, so two quick taps cannot both pass. Branches that finish on this screen
     * release the lock themselves. Branches that start an activity leave it set, and onPause
     * releases it when that activity covers this one.
     */
    private final MainThreadCallback<InterceptFragment.InterceptAction> interceptActionCallback = new MainThreadCallback<InterceptFragment.InterceptAction>() {
        @Override
        public void onResult(InterceptFragment.InterceptAction action) {
            synchronized(lock){
                if (((MainApplication)getApplication()).isLocked()){
                    return;
                }
                ((MainApplication)getApplication()).setLocked(true);
                // Scan moves to the analysis intro slide, which follows the intercept slide in
                // addSlidesForState, and shows its back button so the user can return.
                if (action == InterceptFragment.InterceptAction.SCAN) {
                    garnoLixHelper.setUserState("screen-analysis-intro-resume");
                    analysisIntroSlide.setBackButtonVisible(true);
                    analysisIntroSlide.refreshContent();
                    Log.e("MainActivity", "Pressed Scan");
                    ((MainApplication)getApplication()).setLocked(false);
                    pager.setCurrentItem(pager.getCurrentItem()+1);
                }
                else if (action == InterceptFragment.InterceptAction.MODEM_CHECK) {
                    interceptSlide.showLoading();
                    // The modem check needs Wi-Fi. Without it the no-Wi-Fi dialog shows, and its
                    // dismissal reports the resumed screen through trackResumeCallback.
                    if (!garnoLixHelper.isWifiConnected()) {
                        interceptSlide.resetLoading();
                        garnoLixHelper.setUserState("no-wifi-analysis");
                        noWifiDialog.show(getSupportFragmentManager(), "Dialog03NoWifi");
                        ((MainApplication)getApplication()).setLocked(false);
                        return;
                    }
                    // With no username yet, the modem check opens only after one is generated. A
                    // null result means the request failed, so the no-internet dialog is shown and
                    // the lock is released.
                    if (garnoLixUsername == null) {
                        garnoLixHelper.generateUsername(new MainThreadCallback<String>() {
                            @Override
                            public void onResult(String result) {
                                if (result != null) {
                                    settings.setUsername(result);
                                    garnoLixUsername = result;
                                    interceptSlide.setUsername(result);
                                    // Set before startActivity so the onPause that follows is not
                                    // reported as the user leaving.
                                    isOpeningActivity = true;
                                    Intent intent = new Intent(MainActivity.this, ModemCheckActivity.class);
                                    startActivity(intent);
                                }
                                else {
                                    interceptSlide.resetLoading();
                                    noInternetDialog.show(getSupportFragmentManager(), "Dialog03NoInternet");
                                    ((MainApplication)getApplication()).setLocked(false);
                                }
                            }
                        });
                    }
                    else {
                        isOpeningActivity = true;
                        Intent intent = new Intent(MainActivity.this, ModemCheckActivity.class);
                        startActivity(intent);
                    }
                } else if (action  == InterceptFragment.InterceptAction.SEND_PHOTO) {
                    isOpeningActivity = true;
                    garnoLixHelper.setUserState("selected-send-photo");
                    Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                    // CLEAR_TOP reuses an existing camera activity in the task rather than
                    // stacking a new copy on top of it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (action  == InterceptFragment.InterceptAction.LIVE_VIEW) {
                    isOpeningActivity = true;
                    garnoLixHelper.setUserState("selected-live-view");
                    Intent intent = new Intent(MainActivity.this, LiveViewIntroActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (action == InterceptFragment.InterceptAction.SPEED_TEST) {
                    interceptSlide.resetLoading();
                    // The speed test dialog opens over this screen, so the lock is released at
                    // once rather than left for onPause.
                    speedTestDialog.show(getSupportFragmentManager(), "DialogSpeedTest");
                    ((MainApplication)getApplication()).setLocked(false);
                }
            }
        }
    };

    /**
     * Receives the key from the API-key slide; a null result is ignored. The key is stored and
     * used to initialise the helper, and the remaining slides are added. A username is requested
     * if missing and the location permission dialog is shown if needed.
     */
    private final MainThreadCallback<String> apiKeyFoundCallback = new MainThreadCallback<String>() {
        @Override
        public void onResult(String result) {
            if (result != null) {
                Log.e("MainActivity", "Result isn't null: " + result);
                Log.i("MainActivity", "User has found an API Key: " + result);
                analysisIntroSlide.refreshContent();
                garnoLixApiKey = result;
                settings.setApiKey(result);
                garnoLixHelper.initWithApiKey(garnoLixApiKey);

                CrashlyticsLog.log("apiKey:" + garnoLixApiKey);
                try {
                    // disableInput is placed before the focus lookup inside the same try, so it
                    // still runs when getCurrentFocus returns null.
                    apiKeyFinderSlide.disableInput();
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                    // no view has focus
                }
                // Appends the configured slides after the API-key slide; usernameCallback later
                // advances into them.
                addSlidesForState();
                ((MainApplication)getApplication()).connectRemoteControl();
                // Uses the same condition as addSlidesForState for adding the speed test slide, so
                // results are only routed to it when it is in the pager.
                if (!appConfig.isSelfHelpEnabled() && appConfig.isSpeedTestDisplayed()) {
                    speedTestSlide.reset();
                    garnoLixHelper.setSpeedTestCallback(new GarnoLixCallback<android.util.Pair<Double, Double>>() {
                        @Override
                        public void onResponse(android.util.Pair<Double, Double> response) {
                            speedTestSlide.setResults(response);
                        }
                    });
                }
                // When a username is already stored, nothing here moves the pager; only
                // usernameCallback advances after generation.
                if (garnoLixUsername == null) {
                    garnoLixHelper.generateUsername(usernameCallback);
                }
                trackCurrentPage();
                // This dialog is shown with isRequestingPermission already true, so dismissing it
                // requests the permission with the second request code and the onboarding does not
                // branch again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    skipNextPause = true;
                    isRequestingPermission = true;
                    garnoLixHelper.setUserState("open-permissions");
                    locationPermissionDialog.show(getSupportFragmentManager(), "Dialog01LocationPermission");
                }
            }
        }
    };

    /**
     * Runs when the analysis intro slide is completed. The screen is kept on for the analysis, and
     * each error path in startAnalysis clears the flag again.
     */
    private final MainThreadCallback<Void> beginAnalysisCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.e("MainActivity", "User wants to begin analysis!");
            garnoLixHelper.setUserState("begin-analysis");
            analysisIntroSlide.showLoading();
            // DialogFragment.show throws if the fragment is already added, so a second tap while
            // the dialog is up is ignored.
            if (!locationConfirmationDialog.isAdded()) {
                locationConfirmationDialog.show(getSupportFragmentManager(), "PhoneLocationConfirmation");
            }
        }
    };

    /**
     * Shared by the no-Wi-Fi and no-internet dialogs. It re-reports the slide now in view, because
     * the dialog's own state replaced it.
     */
    private final MainThreadCallback<Void> trackResumeCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            Fragment currentSlide = mPagerAdapter.getItem(pager.getCurrentItem());
            trackScreenResume(currentSlide);
        }
    };

    private final MainThreadCallback<Void> healthCheckDismissCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            garnoLixHelper.setUserState("screen-analysis-intro-resume");
        }
    };

    /**
     * Opens the health check activity and steps the pager back one slide from the analysis intro,
     * clearing the intercept slide's loading state in case it is the slide shown.
     */
    private final MainThreadCallback<Void> healthCheckConfirmCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            Log.e("MainActivity", "START NO-INTERNET-HEALTH-CHECK");
            Intent intent = new Intent(MainActivity.this, HealthCheckActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            pager.setCurrentItem(pager.getCurrentItem()-1);
            interceptSlide.resetLoading();
        }
    };

    /**
     * Dismissing the first location-disabled dialog opens the system location settings. The
     * analysis is not restarted here; the next button reappears so the user can start again.
     */
    private final MainThreadCallback<Void> locationSettingsCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            showingLocationDisabled = false;
            garnoLixHelper.setUserState("open-location-settings");
            isOpeningActivity = true;
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            analysisIntroSlide.showNextButton();
        }
    };

    /**
     * true opens the location settings, as on the first dialog. false marks later disabled reports
     * as ignorable and restarts the analysis straight away.
     */
    private final MainThreadCallback<Boolean> locationStillDisabledCallback = new MainThreadCallback<Boolean>() {
        @Override
        public void onResult(Boolean openSettings) {
            if (openSettings) {
                showingLocationStillDisabled = false;
                garnoLixHelper.setUserState("open-location-settings");
                isOpeningActivity = true;
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                analysisIntroSlide.showNextButton();
            }
            else {
                ignoreLocationDisabled = true;
                analysisIntroSlide.showLoading();
                promptForUsername();
            }
        }
    };

    /**
     * true starts the analysis (generating a username if needed); false restores the next button
     * and leaves the user on the analysis intro.
     */
    private final MainThreadCallback<Boolean> locationConfirmationCallback = new MainThreadCallback<Boolean>() {
        @Override
        public void onResult(Boolean shouldFindLocation) {
            if (shouldFindLocation) {
                analysisIntroSlide.showLoading();
                promptForUsername();
            }
            else {
                garnoLixHelper.setUserState("screen-analysis-intro-resume");
                analysisIntroSlide.showNextButton();
            }
        }
    };

    /**
     * Used while an analysis starts. On success the username reaches the three result slides. On
     * failure it retries after 500 ms and keeps retrying only while isAnalysisRunning is true; a
     * failure before onAnalysisStarted ends the retries.
     */
    private final MainThreadCallback<String> usernameForAnalysisCallback = new MainThreadCallback<String>() {
        @Override
        public void onResult(String username) {
            if (username != null) {
                settings.setUsername(username);
                garnoLixUsername = username;
                speedTestSlide.setUsername(garnoLixUsername);
                selfHelpSlide.setUsername(garnoLixUsername);
                finishedSlide.setUsername(garnoLixUsername);
            }
            else {
                // retry while the analysis is running
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Handler() binds to the looper of the thread that created it, and that
                        // thread runs the delayed retry.
                        if (isAnalysisRunning) {
                            garnoLixHelper.generateUsername(usernameForAnalysisCallback);
                        }
                    }
                }, 500);
            }
        }
    };

    /**
     * Shared by the finished and self-help slides. It pushes the current username to the slides,
     * rebuilds their views and returns the pager to the first intercept or analysis intro slide.
     * Each setUpViews is wrapped separately, so one failing slide does not stop the others.
     */
    private final MainThreadCallback<Void> startOverCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            Log.e("MainActivity", "mStartOverCallback");
            // Apply page updates
            applyUsername(garnoLixUsername);
            // Wipe data structures and reset forms
            try {
                interceptSlide.setUpViews();
            } catch (Exception e) { }
            try {
                analysisIntroSlide.setUpViews();
            } catch (Exception e) { }
            try {
                analysisSlide.setUpViews();
            } catch (Exception e) { }
            try {
                finishedSlide.setUpViews();
            } catch (Exception e) { }
            try {
                speedTestSlide.setUpViews();
            } catch (Exception e) { }
            try {
                selfHelpSlide.setUpViews();
            } catch (Exception e) { }

            // Go back to the intercept or analysis intro slide, whichever comes first
            List<Fragment> slides = getSlides();
            // Resets the bar so the next run starts from zero rather than showing the last run's
            // progress.
            analysisSlide.updateProgress(0.0f);
            // Only slides up to and including the first intercept or analysis intro slide are set
            // up again in this loop. A slide that is not a BaseFragment fails the cast, which the
            // catch absorbs. If neither slide exists, the pager does not move.
            for (int i = 0; i < slides.size(); i++) {
                try {
                    ((BaseFragment)slides.get(i)).setUpViews();
                } catch (Exception e) { }
                if (slides.get(i) == interceptSlide || slides.get(i) == analysisIntroSlide) {
                    pager.setCurrentItem(i);
                    trackCurrentPage();
                    break;
                }
            }

            // Screen-on was added for the analysis or self-help view; starting over no longer
            // needs it.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Shared by the no-username and speed test slides to step forward one slide and report it.
     */
    private final MainThreadCallback<Void> nextSlideCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            pager.setCurrentItem(pager.getCurrentItem()+1);
            trackCurrentPage();
        }
    };

    /**
     * Set when the EULA details open, so the pause they cause is not reported; onResume clears it.
     */
    private final MainThreadCallback<Void> detailsOpenedCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            detailsOpened = true;
        }
    };

    /**
     * addSlidesForState places the finished slide right after the speed test slide, so one step
     * back from finished reaches the speed test results.
     */
    private final MainThreadCallback<Void> viewSpeedTestCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            pager.setCurrentItem(pager.getCurrentItem()-1);
            garnoLixHelper.setUserState("screen-speedtest-resume");
        }
    };

    // receives the username from the server
    private final MainThreadCallback<String> usernameCallback = new MainThreadCallback<String>() {
        @Override
        public void onResult(String username) {
            if (username != null) {
                Log.i("MainActivity", "Got a username");
                settings.setUsername(username);
                garnoLixUsername = username;
                setUsername(garnoLixUsername);
                try {
                    // Rebuilds whichever of the two slides addSlidesForState puts first among
                    // them, using the same feature test, so the new username shows before the
                    // pager moves there.
                    if (appConfig.isProxyEnabled() || appConfig.isCameraEnabled() || appConfig.isLiveViewEnabled()) {
                        interceptSlide.setUpViews();
                    } else {
                        analysisIntroSlide.setUpViews();
                    }
                } catch (Exception e) { }
                try {
                    apiKeyFinderSlide.disableInput();
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                    // no view has focus
                }
                // Advances from the API-key slide to the first slide added by addSlidesForState.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                trackCurrentPage();
            } else {
                // Inform the user of the no internet dialog
                noInternetDialog.show(getSupportFragmentManager(), "Dialog03NoInternet");
            }
        }
    };

    // Like usernameCallback, used after the client config was fetched
    private final MainThreadCallback<String> configUsernameCallback = new MainThreadCallback<String>() {
        @Override
        public void onResult(String username) {
            // Differs from usernameCallback only in closing the config dialog on both paths and
            // restoring the intro's next button on failure, so the user can retry.
            if (username != null) {
                Log.i("MainActivity", "Got a username");
                settings.setUsername(username);
                garnoLixUsername = username;
                setUsername(garnoLixUsername);
                try {
                    if (appConfig.isProxyEnabled() || appConfig.isCameraEnabled() || appConfig.isLiveViewEnabled()) {
                        interceptSlide.setUpViews();
                    } else {
                        analysisIntroSlide.setUpViews();
                    }
                } catch (Exception e) {
                }
                try {
                    apiKeyFinderSlide.disableInput();
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                    // no view has focus
                }
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                gettingConfigDialog.dismiss();
                trackCurrentPage();
            } else {
                // Inform the user of the no internet dialog
                noInternetDialog.show(getSupportFragmentManager(), "Dialog03NoInternet");
                gettingConfigDialog.dismiss();
                introSlide.showNextButton();
            }
        }
    };

    private MainThreadCallback<Void> noWifiCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            noWifiDialog.show(getSupportFragmentManager(), "Dialog03NoWifi");
        }
    };

    private final MainThreadCallback<Void> noInternetCallback = new MainThreadCallback<Void>() {
        @Override
        public void onResult(Void v) {
            noInternetDialog.show(getSupportFragmentManager(), "Dialog03NoInternet");
        }
    };

    // Requests a username if there is none yet, then starts the analysis
    private void promptForUsername() {
        // Generation is asynchronous and is not awaited: startAnalysis runs at once, and
        // usernameForAnalysisCallback fills the username in later.
        if (garnoLixUsername == null) {
            garnoLixHelper.generateUsername(usernameForAnalysisCallback);
        }
        startAnalysis();
    }

    /**
     * Dialog and permission flags take priority over the slide. For example, with the
     * location-disabled dialog open over the analysis intro, "location-disabled" is reported
     * rather than "screen-analysis-intro-resume". An unknown slide reports "resume".
     */
    private void trackScreenResume(Fragment fragment) {
        if (showingLocationDisabled) {
            garnoLixHelper.setUserState("location-disabled");
        }
        else if (isRequestingPermission) {
            garnoLixHelper.setUserState("open-permissions");
        }
        else if (showingLocationStillDisabled) {
            garnoLixHelper.setUserState("location-still-disabled");
        }
        else if (fragment == introSlide) {
            // On the intro slide, open EULA details outrank the permission explanation dialog.
            if (introSlide.isDetailsOpened()) {
                garnoLixHelper.setUserState("details-click");
            }
            else if (isShowingPermissionPrompt) {
                garnoLixHelper.setUserState("location-permissions-prompt");
            }
            else {
                garnoLixHelper.setUserState("screen-intro-resume");
            }
        }
        else if (fragment == interceptSlide) {
            garnoLixHelper.setUserState("screen-intercept-resume");
        }
        else if (fragment == analysisIntroSlide) {
            garnoLixHelper.setUserState("screen-analysis-intro-resume");
        }
        else if (fragment == analysisSlide) {
            garnoLixHelper.setUserState("screen-analysis-resume");
        }
        else if (fragment == noUsernameSlide) {
            garnoLixHelper.setUserState("screen-no-username-resume");
        }
        else if (fragment == finishedSlide) {
            garnoLixHelper.setUserState("screen-finished-resume");
        }
        else if (fragment == speedTestSlide) {
            garnoLixHelper.setUserState("screen-speedtest-resume");
        }
        else if (fragment == selfHelpSlide) {
            garnoLixHelper.setUserState("screen-self-help");
        }
        else {
            garnoLixHelper.setUserState("resume");
        }
    }


    /**
     * Same as applyUsername, followed by reconnecting remote control; synchronized on the activity
     * like applyUsername and startAnalysis.
     */
    private synchronized void setUsername(String username)
    {
        applyUsername(username);
        ((MainApplication)getApplication()).connectRemoteControl();
    }

    /**
     * Reaches every slide that shows a username; the intro and API-key slides are not updated.
     */
    private synchronized void applyUsername(String username) {
        noUsernameSlide.setUsername(username);
        interceptSlide.setUsername(username);
        analysisIntroSlide.setUsername(username);
        analysisSlide.setUsername(username);
        finishedSlide.setUsername(username);
        speedTestSlide.setUsername(username);
        selfHelpSlide.setUsername(username);
    }

    /**
     * Reports a state only for the intercept, analysis intro and no-username slides; on any other
     * slide it reports nothing.
     */
    private void trackCurrentPage() {
        if (mPagerAdapter.getItem(pager.getCurrentItem()) == interceptSlide) {
            garnoLixHelper.setUserState("screen-intercept-resume");
        }
        else if (mPagerAdapter.getItem(pager.getCurrentItem()) == analysisIntroSlide) {
            garnoLixHelper.setUserState("screen-analysis-intro-resume");
        }
        else if (mPagerAdapter.getItem(pager.getCurrentItem()) == noUsernameSlide) {
            garnoLixHelper.setUserState("screen-no-username-resume");
        }
    }

    /**
     * A successful request stores the review info and launches the review flow. A failed request
     * falls back to the store page.
     */
    private void requestInAppReview() {
        // create ReviewManager object
        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                    showAppRating();
                } else {
                    // There was some problem, log or handle the error code.
                    openPlayStore();
                }
            }
        });
    }

    /**
     * Tries the market scheme first. If no app can handle it, startActivity throws
     * ActivityNotFoundException and the web page opens instead. NO_HISTORY keeps the store screen
     * out of the back stack.
     */
    private void openPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.garnolix.onenz"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.garnolix.onenz"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Shows a blocking dialog while the client config is fetched. On a response, it stores the
     * config, adds the configured slides and either advances straight away (username known) or
     * waits for configUsernameCallback to advance and close the dialog. A null response shows
     * no-internet and lets the user retry from the intro.
     */
    private void fetchRemoteConfig(){
        gettingConfigDialog.show(getSupportFragmentManager(), "Dialog01GettingConfig");
        garnoLixHelper.fetchClientConfig(new GarnoLixCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                        // optJSONObject returns null when the key is missing or not an object. A
                        // null stored config makes the next onCreate show the intro slide again.
                        settings.setClientConfig(response.optJSONObject("clientConfig"));
                        // Add the slides corresponding to the UX to be displayed
                        addSlidesForState();
                        if (settings.getClientConfig() != null) {
                            CrashlyticsLog.log("newUXEnabled: " + settings.getClientConfig().optString("newUXEnabled", "null") + ", datacenter: " + settings.getClientConfig().optString("datacenter", "null") + ", socket priority: " + settings.getClientConfig().optString("socketServerLabelPriority", "null"));
                        }
                        ((MainApplication) getApplication()).connectRemoteControl();
                        if (!appConfig.isSelfHelpEnabled() && appConfig.isSpeedTestDisplayed()) {
                            speedTestSlide.reset();
                            garnoLixHelper.setSpeedTestCallback(new GarnoLixCallback<Pair<Double, Double>>() {
                                @Override
                                public void onResponse(android.util.Pair<Double, Double> response) {
                                    speedTestSlide.setResults(response);
                                }
                            });
                        }
                        if (garnoLixUsername != null) {
                            introSlide.showNextButton();
                            gettingConfigDialog.dismiss();
                            try {
                                apiKeyFinderSlide.disableInput();
                                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (NullPointerException e) {
                                // no view has focus
                            }
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                            trackCurrentPage();
                        } else {
                            // The config dialog stays up here; configUsernameCallback dismisses it
                            // on both success and failure.
                            garnoLixHelper.generateUsername(configUsernameCallback);
                        }
                    }
                else {
                    // The intro's next button is shown again so eulaAcceptedCallback can rerun the
                    // fetch.
                    noInternetDialog.show(getSupportFragmentManager(), "Dialog03NoInternet");
                    introSlide.showNextButton();
                    gettingConfigDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posts to the main looper so the UI work runs on the main thread whichever thread calls this.
     * The receiver is registered after the launch and clears the waiting flag when the camera
     * screen broadcasts "OPEN_CAMERA".
     */
    public void openCameraFromRemote() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                isOpeningActivity = true;
                garnoLixHelper.setUserState("selected-send-photo");
                Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                IntentFilter filter = new IntentFilter("OPEN_CAMERA");
                registerReceiver(waitingForResultReceiver, filter);
            }
        });
    }

    /**
     * Runs only when the intercept slide is in the pager. Without Wi-Fi it shows the no-Wi-Fi
     * dialog unless one is already visible and not being removed, so repeated remote requests do
     * not stack dialogs.
     */
    public void openModemCheckFromRemote() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int indexOfSlide = indexOfSlide(interceptSlide);
                if (indexOfSlide < 0) {
                    return;
                }
                // Not able to perform modem test if wifi is off
                if (!garnoLixHelper.isWifiConnected()) {
                    if ((noWifiDialog != null && noWifiDialog.getDialog() != null && noWifiDialog.getDialog().isShowing()) && !noWifiDialog.isRemoving()) {
                        ((MainApplication) getApplication()).setLocked(false);
                        return;
                    }
                    interceptSlide.resetLoading();
                    garnoLixHelper.setUserState("no-wifi-analysis");
                    noWifiDialog.show(getSupportFragmentManager(), "Dialog03NoWifi");
                    ((MainApplication) getApplication()).setLocked(false);
                    return;
                }
                isOpeningActivity = true;
                interceptSlide.setUpViews();
                Intent intent = new Intent(MainActivity.this, ModemCheckActivity.class);
                // The extra marks this modem check as started remotely rather than from the
                // intercept menu.
                intent.putExtra("REQUEST_FROM_AGENT", true);
                startActivity(intent);
                ((MainApplication) getApplication()).setLocked(false);
                IntentFilter filter = new IntentFilter("OPENING_PROXY_ACTIVITY");
                registerReceiver(waitingForResultReceiver, filter);
            }
        });
    }

    /**
     * Hands the URL to OpenUrlActivity as an extra and waits for the "OPEN_URL" broadcast.
     */
    public void openUrlFromRemote(final String url) {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                isOpeningActivity = true;
                Intent intent = new Intent(MainActivity.this, OpenUrlActivity.class);
                intent.putExtra("REMOTE_CONTROL_OPEN_URL", url);
                startActivity(intent);
                IntentFilter filter = new IntentFilter("OPEN_URL");
                registerReceiver(waitingForResultReceiver, filter);
            }
        });
    }

    /**
     * Needs the intercept slide, like the modem check. If the slide is absent it releases the lock
     * and returns without launching anything.
     */
    public void openLiveViewFromRemote() {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                int indexOfInterceptFragment = indexOfSlide(interceptSlide);
                if (indexOfInterceptFragment < 0) {
                    ((MainApplication) getApplication()).setLocked(false);
                    return;
                }
                interceptSlide.setUpViews();
                Intent intent = new Intent(MainActivity.this, LiveViewIntroActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                isOpeningActivity = true;
                startActivity(intent);
                ((MainApplication) getApplication()).setLocked(false);
                IntentFilter filter = new IntentFilter("SELECTED_LIVE_VIEW");
                registerReceiver(waitingForResultReceiver, filter);
            }
        });
    }

    /**
     * Starts an analysis remotely. It needs the analysis intro slide in the pager and a connected
     * remote session. The back button shows only when an intercept slide exists to go back to. The
     * pager jumps without animation.
     */
    public void startAnalysisFromRemote() {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                int analysisFragmentIndex = indexOfSlide(analysisIntroSlide);
                if (analysisFragmentIndex < 0) {
                    return;
                }

                if(!((MainApplication)getApplication()).remoteConnected){
                    return;
                }

                analysisIntroSlide.setBackButtonVisible(getSlides().indexOf(interceptSlide) > -1);
                analysisIntroSlide.setUpViews();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                pager.setCurrentItem(analysisFragmentIndex, false);
                startAnalysis();
            }
        });
    }

    /**
     * While true, onPause does not report a pause and onResume skips trackScreenResume; the shared
     * receiver sets it back to false.
     */
    public void setWaitingForResult(boolean isWaiting) {
        waitingForResult = isWaiting;
    }

    /**
     * Appends slides in a fixed order: optional no-username, optional intercept, analysis intro,
     * analysis, then self-help or speed test, then finished. For example, with only the proxy and
     * speed test enabled and a username stored, the result is intercept, analysis intro, analysis,
     * speed test, finished. onDataPersisted and viewSpeedTestCallback count pager steps from this
     * order.
     */
    public void addSlidesForState() {
        if ((AppSettings.usePlaceholderUsername == true) || (appConfig.isUsernameRequired() && garnoLixUsername == null)) {
            addSlide(noUsernameSlide);
        }
        if (appConfig.isProxyEnabled() || appConfig.isCameraEnabled() || appConfig.isLiveViewEnabled()) {
            addSlide(interceptSlide);
            // Each intercept button is enabled only for its own feature flag; the speed test
            // button has a flag of its own and does not by itself add the intercept slide.
            if (appConfig.isCameraEnabled()) {
                interceptSlide.enablePhotoSend(true);
            }
            if (appConfig.isProxyEnabled()) {
                interceptSlide.enableModemCheck(true);
            }
            if (appConfig.isLiveViewEnabled()) {
                interceptSlide.enableLiveView(true);
            }
            if (appConfig.isSpeedTestButtonEnabled()) {
                interceptSlide.enableSpeedTest(true);
            }
            try {
                interceptSlide.setUpViews();
            } catch (Exception e) { }
        }
        addSlide(analysisIntroSlide);
        addSlide(analysisSlide);
        // Self-help takes precedence: when it is enabled, the speed test slide is not added even
        // if the config says to display it.
        if (appConfig.isSelfHelpEnabled()) {
            addSlide(selfHelpSlide);
        } else if (appConfig.isSpeedTestDisplayed()){
            addSlide(speedTestSlide);
        }
        addSlide(finishedSlide);
    }


    /**
     * The analysis config is passed as its JSON text, because intent extras cannot carry a
     * JSONObject directly.
     */
    public void startAnalysisFragmentFromRemote(final JSONObject analysisConfig) {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                isOpeningActivity = true;
                Intent intent = new Intent(MainActivity.this, AnalysisFragmentActivity.class);
                intent.putExtra("REMOTE_CONTROL_ANALYSIS_CONFIG", analysisConfig.toString());
                startActivity(intent);
                IntentFilter filter = new IntentFilter("START_ANALYSIS_FRAGMENT");
                registerReceiver(waitingForResultReceiver, filter);
            }
        });
    }

    /**
     * Passes the image URL to ViewPhotoActivity and waits for the "REMOTE_CONTROL_LOAD_IMAGE"
     * broadcast.
     */
    public void openPhotoFromRemote(final String imageUrl) {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                isOpeningActivity = true;
                Intent intent = new Intent(MainActivity.this, ViewPhotoActivity.class);
                intent.putExtra("REMOTE_CONTROL_IMAGE_URL", imageUrl);
                startActivity(intent);
                IntentFilter filter = new IntentFilter("REMOTE_CONTROL_LOAD_IMAGE");
                registerReceiver(waitingForResultReceiver, filter);
            }
        });
    }

    /**
     * Takes the application lock and starts the analysis. The lock is released on completion, on
     * the no-internet and no-Wi-Fi errors, and in onPause. Moving forward between slides happens
     * in onAnalysisStarted and onDataPersisted, both in this handler.
     */
    public synchronized void startAnalysis() {
        ((MainApplication)getApplication()).setLocked(true);
        analysisIntroSlide.showLoadingText();
        speedTestSlide.reset();
        // The handler's boolean methods return a value that garnoLixHelper receives; the location
        // methods return false to let it continue, or true once a dialog has been shown.
        garnoLixHelper.startAnalysis(new GarnoLixAnalysisHandler() {
            @Override
            public void onAnalysisComplete(boolean success) {
                analysisSlide.showCompleted();
                isAnalysisRunning = false;
                settings.setAnalysisCompleted(true);
                ((MainApplication)getApplication()).setLocked(false);
                try {
                    // DialogFragment.show throws IllegalStateException after the activity has
                    // saved its state, for example when it is backgrounded; the dialog is then
                    // skipped.
                    savingDataDialog.show(getSupportFragmentManager(), "Dialog04SavingData");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnalysisProgress(float progress, int step) {
                analysisSlide.updateProgress(progress);
            }

            @Override
            public void onAnalysisStarted() {
                garnoLixHelper.setUserState("screen-analysis-resume");
                garnoLixHelper.setBatterySaverCheck(true);
                analysisSlide.showRunning();
                pager.setCurrentItem(getSlides().indexOf(analysisSlide));
                isAnalysisRunning = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Navigation counts from the analysis slide. With self-help enabled and a URL present,
            // it moves +1 to self-help. With self-help enabled and no URL, it moves +2, skipping
            // self-help to finished. With the speed test displayed, it moves +1 to the speed test
            // slide. If paused, forceLastPage makes the next onResume show the last slide.
            @Override
            public void onDataPersisted() {
                try {
                    garnoLixHelper.setUserState("sent-data");
                    if (isPaused) {
                        forceLastPage = true;
                    }
                    isAnalysisRunning = false;
                    hasSentData = true;
                    settings.setDataSent(true);
                    speedTestSlide.setUsername(garnoLixUsername);
                    selfHelpSlide.setUsername(garnoLixUsername);
                    finishedSlide.setUsername(garnoLixUsername);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The state-loss variant is used because this can run while the activity is
                    // stopped, when a plain dismiss would throw.
                    savingDataDialog.dismissAllowingStateLoss();
                    if (appConfig.isSelfHelpEnabled()) {
                        String selfHelpData = garnoLixHelper.getSelfHelpUrl();
                        if (selfHelpData != null) {
                            selfHelpSlide.loadUrl(selfHelpData);
                            // The screen stays on while the self-help page is in view;
                            // startOverCallback clears the flag.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                            garnoLixHelper.setUserState("screen-self-help");
                            return;
                        }
                        // skip the self help slide
                        pager.setCurrentItem(pager.getCurrentItem() + 2);
                    } else {
                        if (appConfig.isSpeedTestDisplayed()) {
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                            garnoLixHelper.setUserState("screen-speedtest-resume");
                            return;
                        }
                        pager.setCurrentItem(pager.getCurrentItem() + 2);
                    }
                    garnoLixHelper.setUserState("screen-finished-resume");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorAnalysisAlreadyRunning() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                analysisIntroSlide.showNextButton();
            }

            @Override
            public void onErrorInvalidApiKey() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onErrorNoInternetConnection() {
                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    analysisIntroSlide.showNextButton();
                    if (appConfig.isHealthCheckEnabled()) {
                        if (!noInternetHealthCheckDialog.isAdded()) {
                            noInternetHealthCheckDialog.show(getSupportFragmentManager(), "Dialog03NoInternetHealthCheckDialog");
                        }
                    } else if (!noInternetDialog.isAdded()) {
                        noInternetDialog.show(getSupportFragmentManager(), "Dialog03NoInternet");
                    }
                    ((MainApplication)getApplication()).setLocked(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorNoWifi() {
                try {
                    garnoLixHelper.setUserState("no-wifi-analysis");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    analysisIntroSlide.showNextButton();
                    ((MainApplication)getApplication()).setLocked(false);
                    if (!noWifiDialog.isAdded()) {
                        noWifiDialog.show(getSupportFragmentManager(), "Dialog03NoWifi");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onLocationServicesDisabled() {
                // The resource flag turns location handling off entirely, so the analysis
                // continues.
                if (getResources().getBoolean(R.bool.ignore_location_services)) {
                    return false;
                }
                // First report: the dialog whose dismissal opens settings. Later reports: the
                // still-disabled dialog, unless the user already chose to ignore it.
                if (!locationDisabledShown) {
                    garnoLixHelper.setUserState("location-disabled");
                    showingLocationDisabled = true;
                    locationDisabledDialog.show(getSupportFragmentManager(), "Dialog03LocationDisabled");
                    locationDisabledShown = true;
                } else {
                    if (ignoreLocationDisabled) {
                        return false;
                    }
                    garnoLixHelper.setUserState("location-still-disabled");
                    showingLocationStillDisabled = true;
                    locationStillDisabledDialog.show(getSupportFragmentManager(), "Dialog03LocationStillDisabled");
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return true;
            }

            @Override
            public boolean onMissingLocationPermission() {
                // No permission handling here; the analysis goes on without the location
                // permission.
                return false;
            }

            @Override
            public void onWarningBatterySaverOn() {
                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    analysisIntroSlide.showNextButton();
                    garnoLixHelper.setUserState("battery-saver-dialog");
                    if (!showingBatterySaverDialog) {
                        showingBatterySaverDialog = true;
                        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_03_battery_saver_on, null);
                        // The inflated layout goes through the config's translation before the
                        // dialog is built.
                        appConfig.translateView((ViewGroup) view);
                        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(view)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingBatterySaverDialog = false;
                                    }
                                }).show();
                        view.findViewById(R.id.btn_battery_saver_on_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                garnoLixHelper.setUserState("battery-saver-settings");
                                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                                startActivity(intent);
                                promptForUsername();
                            }
                        });
                        view.findViewById(R.id.btn_battery_saver_on_no).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                garnoLixHelper.setBatterySaverCheck(false);
                                promptForUsername();
                                dialog.dismiss();
                                showingBatterySaverDialog = false;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passing null discards any saved state; with onSaveInstanceState clearing its bundle,
        // each creation rebuilds the slides from settings.
        super.onCreate(null);
        getComponent().injectMainActivity(this);

        //set status bar color
        int statusBarColor = getResources().getColor(R.color.color_status_bar);
        // The status and navigation bars are recoloured only on Lollipop and later, and only when
        // the resource colour is nonzero.
        if(statusBarColor != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
            window.setNavigationBarColor(statusBarColor);
        }

        FontLoader.loadTypeface(this);

        // These three values decide below whether the intro or the configured slides are shown.
        hasAcceptedEula = settings.hasAcceptedEula();
        garnoLixApiKey = settings.getApiKey();
        garnoLixUsername = settings.getUsername();

        Log.v("MainActivity", "==== Loaded settings ====");
        Log.v("MainActivity", "mHasAcceptedEULA: " + hasAcceptedEula);
        Log.v("MainActivity", "mGarnoLixApiKey: " + garnoLixApiKey);
        Log.v("MainActivity", "mGarnoLixUsername: " + garnoLixUsername);

        // fall back to the API key from the resources
        if (garnoLixApiKey == null) {
            String apiKey = getString(R.string.route_this_api_key);
            if (apiKey.length() > 0) {
                garnoLixApiKey = apiKey;
                CrashlyticsLog.log("apiKey: " + garnoLixApiKey);
                settings.setApiKey(garnoLixApiKey);
            }
        }

        Log.e("MainActivity", "ApiKey: " + garnoLixApiKey);
        Log.e("MainActivity", "EULA: " + hasAcceptedEula);
        // The helper needs a key before anything else can use it; the speed test results go to the
        // slide only when that slide is in use.
        if (garnoLixApiKey != null) {
            garnoLixHelper.initWithApiKey(garnoLixApiKey);
            if (!appConfig.isSelfHelpEnabled() && appConfig.isSpeedTestDisplayed()) {
                speedTestSlide.reset();
                garnoLixHelper.setSpeedTestCallback(new GarnoLixCallback<android.util.Pair<Double, Double>>() {
                    @Override
                    public void onResponse(android.util.Pair<Double, Double> response) {
                        speedTestSlide.setResults(response);
                    }
                });
            }
        }
        // A deep link is considered only on a fresh install with no username and no accepted EULA.
        // The listener is tied to this activity, so the Tasks API removes it when the activity
        // stops.
        if (settings.getUsername() == null && !hasAcceptedEula) {
            Log.e("MainActivity", "MAKING LISTENER");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataAuthority("links.example", null);
            filter.addDataScheme("http");
            filter.addDataScheme("https");
            FirebaseDynamicLinks
                    .getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(MainActivity.this, dynamicLinkListener);
        }
        // The configured slides are built only when the key, the EULA, the client config and the
        // username are all present. Otherwise the intro slide starts onboarding, and its callbacks
        // add the rest later.
        if (garnoLixApiKey == null || !hasAcceptedEula || settings.getClientConfig() == null || garnoLixUsername == null) {
            addSlide(introSlide);
        }
        else {
            addSlidesForState();
        }
        garnoLixHelper.setUserState("open-app");
        setProgressButtonEnabled(false);
        showSkipButton(false);
        // Swiping is locked; the callbacks in this class change slides through the pager.
        setSwipeLock(true);

        setCustomIndicator(indicatorController);
        setSeparatorColor(0);

        ((MainApplication)getApplication()).connectRemoteControl();
    }

    /**
     * Compares by reference, so only the exact fragment instance matches. For example, with slides
     * [intercept, analysisIntro, analysis], looking up analysisIntroSlide returns 1; a slide not
     * in the pager returns -1.
     */
    public int indexOfSlide(Fragment value) {
        Iterator<Fragment> iterator = getSlides().iterator();
        int index = -1;
        while (iterator.hasNext()) {
            index++;
            if (iterator.next() == value) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the intercept slide's index after resetting its views and letting the screen turn
     * off, or -1 without side effects when the slide is absent.
     */
    public int prepareModemCheck() {
        int indexOfInterceptFragment = indexOfSlide(interceptSlide);
        if (indexOfInterceptFragment < 0) {
            return -1;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        interceptSlide.setUpViews();
        return indexOfInterceptFragment;
    }

    public String getUserState() {
        return garnoLixHelper.getUserState();
    }


    /**
     * Applies a deep link only before the EULA is accepted. It reads userId, apiKey and username;
     * a missing link makes getQueryParameter throw NullPointerException, which is caught and
     * resets all three to null.
     */
    private OnSuccessListener<PendingDynamicLinkData> dynamicLinkListener = new OnSuccessListener<PendingDynamicLinkData>()
    {
        @Override
        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData)
        {
            if (!hasAcceptedEula && pendingDynamicLinkData != null) {
                Uri deepLink = null;
                try {
                    deepLink = pendingDynamicLinkData.getLink();
                    CrashlyticsLog.log("deepLink: " + deepLink);
                } catch (Exception e) {
                    // no link available
                }
                String userIdStr = null;
                String apiKey = null;
                String username = null;
                try {
                    userIdStr = deepLink.getQueryParameter("userId");
                    CrashlyticsLog.log("deeplink user: " + userIdStr);
                    apiKey = deepLink.getQueryParameter("apiKey");
                    CrashlyticsLog.log("deeplink apiKey: " + apiKey);
                    username = deepLink.getQueryParameter("username");
                    CrashlyticsLog.log("deeplink username: " + username);
                } catch (UnsupportedOperationException | NullPointerException uoe) {
                    Log.e("MainActivity", "Bad Link");
                    CrashlyticsLog.log("Bad link!");
                    CrashlyticsLog.logException(uoe);
                    userIdStr = null;
                    apiKey = null;
                    username = null;
                }
                UUID userId = null;
                UUID apiKeyId = null;
                try {
                    // UUID.fromString throws on null or malformed text. Either failure leaves the
                    // id null, so nothing is applied. For example, valid userId and apiKey values
                    // with no username parameter also apply nothing.
                    userId = UUID.fromString(userIdStr);
                    CrashlyticsLog.log("deeplink userId: " + userId);
                } catch (Exception e) {
                    CrashlyticsLog.log("Failed to get a userId from the deeplink. Setting to null.");
                    CrashlyticsLog.logException(e);
                }
                try {
                    apiKeyId = UUID.fromString(apiKey);
                    CrashlyticsLog.log("deeplink apiKeyId: " + apiKeyId);
                } catch (Exception e) {
                    CrashlyticsLog.log("Failed to get an apiKeyId from the deeplink. Setting to null.");
                    CrashlyticsLog.logException(e);
                }
                // Initialize the library
                if (userId != null && apiKeyId != null && username != null) {
                    try {
                        // The API key must parse as a UUID, but the original string is what is
                        // stored and passed on.
                        garnoLixApiKey = apiKey;
                        settings.setApiKey(garnoLixApiKey);
                        garnoLixHelper.initWithApiKeyAndUuid(apiKey, userId);
                        settings.setUsername(username);
                        settings.setClientId(userId);
                        garnoLixUsername = username;
                        applyUsername(garnoLixUsername);
                        garnoLixHelper.syncUserState();
                    } catch (Exception e) {
                        Log.e("MainActivity", e.toString());
                        // Any failure while storing stops here, so the slide views are not rebuilt
                        // with partial data.
                        return;
                    }
                    try {
                        if (appConfig.isProxyEnabled() || appConfig.isCameraEnabled() || appConfig.isLiveViewEnabled()) {
                            interceptSlide.setUpViews();
                        } else {
                            analysisIntroSlide.setUpViews();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keep no state, onCreate always starts from scratch
        outState.clear();
    }

    /**
     * Both helpers report a state only while a permission request is pending.
     */
    public void trackPauseIfRequestingPermission() {
        if (isRequestingPermission) {
            garnoLixHelper.setUserState("pause");
        }
    }

    public void trackOpenPermissionsIfRequesting() {
        if (isRequestingPermission) {
            garnoLixHelper.setUserState("open-permissions");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("MainActivity", "onPause");
        isPaused = true;
        // Skip tracking the pause once after the location permission was requested
        if (skipNextPause) {
            // This pause comes from the system permission dialog, so it is not reported.
            skipNextPause = false;
        }
        else if (!detailsOpened && !isOpeningActivity && !waitingForResult && !isRequestingPermission) {
            // Pauses caused by the EULA details, by opening an activity of this app, by a pending
            // remote result or by a permission request are not reported, and remote control keeps
            // running during them.
            garnoLixHelper.setUserState("pause");
            ((MainApplication)getApplication()).pauseRemoteControl(this);
        }
        // The analysis keeps running in the background; only an event is recorded.
        if (isAnalysisRunning) {
            garnoLixHelper.trackEvent("User minimized app");
        }
        ((MainApplication)getApplication()).setLocked(false);
    }

    @Override
    protected void onDestroy() {
        // A remote action's broadcast may not have arrived yet, so its receiver may still be
        // registered.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which is the normal case when the last broadcast already arrived.
            unregisterReceiver(waitingForResultReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared whatever the outcome; a denial is not handled here, and onResume can ask again
        // once.
        isRequestingPermission = false;
        for(int i = 0; i < permissions.length; i++){
            if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED){
                // The location permission was granted
                Log.e("MainActivity", "Accepted location permissions");
            }
        }

        // Only the first request code continues the onboarding: the config fetch when a key is
        // known, otherwise the API-key slide appended and shown.
        if (requestCode == 12935741) {
            if (garnoLixApiKey != null) {
                fetchRemoteConfig();
                trackCurrentPage();
            }
            else {
                // Add the API Key page after the intro slides
                addSlide(apiKeyFinderSlide);
                apiKeyFinderSlide.focusFirstField();
                pager.setCurrentItem(pager.getCurrentItem()+1);
            }
        }
        // The rating prompt can appear here if onResume took the permission branch and left
        // ratingPromptHandled false.
        if (!appRatingDialog.isAdded() && !ratingPromptHandled && settings.shouldShowAppRating()) {
            ratingPromptHandled = true;
            appRatingDialog.setCancelable(false);
            appRatingDialog.setDismissCallback(appRatingDismissCallback);
            appRatingDialog.show(getSupportFragmentManager(), "DialogAppRating");
        }
    }

    /**
     * Launches the review flow when the request succeeded. A flow task that is already complete is
     * treated as not shown and falls back to the store page, as is a flow that fails later.
     */
    void showAppRating() {
        if (reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            if (flow.isComplete()) {
                openPlayStore();
                return;
            }
            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d("MainActivity", "Rating is completed");
                    }
                    else {
                        openPlayStore();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        garnoLixHelper.setUserState("pressed-back");
        ((MainApplication)getApplication()).setLocked(false);
        // Back is checked in order: from the analysis intro with a usable back button, return one
        // slide; on self-help, navigate inside its page. Before any data is sent, the task goes to
        // the background. Otherwise, it finishes normally unless an analysis is running or the
        // speed test or finished slide is shown, in which case it goes to the home screen.
        if (getSlides().get(pager.getCurrentItem()) == analysisIntroSlide && analysisIntroSlide.isBackButtonVisible() && analysisIntroSlide.isBackButtonEnabled()) {
            Log.e("MainActivity", "Pressed Back");
            pager.setCurrentItem(pager.getCurrentItem()-1);
            interceptSlide.resetLoading();
        } else if (getSlides().get(pager.getCurrentItem()) == selfHelpSlide) {
            // The web content in self-help handles back; the pager does not move.
            selfHelpSlide.goBack();
        }
        else if (hasSentData == false) {
            moveTaskToBack(true);
        } else if (!isAnalysisRunning && getSlides().get(pager.getCurrentItem()) != speedTestSlide && getSlides().get(pager.getCurrentItem()) != finishedSlide) {
            super.onBackPressed();
        } else {
            // go to the home screen
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            // Launching the home screen leaves this activity alive behind it, so the current
            // results remain when the app is reopened.
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        ((MainApplication)getApplication()).resumeRemoteControl(this);
        // Every pause-suppression flag ends with the resume, so the next pause is reported again.
        isOpeningActivity = false;
        detailsOpened = false;
        isPaused = false;
        // Set by onDataPersisted while paused; the last slide is the finished slide in every
        // layout addSlidesForState builds.
        if (forceLastPage) {
            Log.e("MainActivity", "FORCING LAST PAGE");
            forceLastPage = false;
            getPager().setCurrentItem(getSlides().size() - 1);
        }
        Fragment currentSlide = mPagerAdapter.getItem(pager.getCurrentItem());
        // While a remote action is pending, the resume is not reported, so the remote-driven state
        // is not overwritten.
        if (!waitingForResult) {
            trackScreenResume(currentSlide);
        }
        // If the user denied the location permissions then we should
        // ask again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && shouldPromptPermission && hasAcceptedEula && !locationPermissionDialog.isAdded() && !isRequestingPermission &&
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Re-prompts only after the user has denied once without "don't ask again" and the
            // EULA is accepted, and only once per instance. This path leaves ratingPromptHandled
            // untouched.
            skipNextPause = true;
            shouldPromptPermission = false;
            isRequestingPermission = true;
            garnoLixHelper.setUserState("open-permissions");
            locationPermissionDialog.show(getSupportFragmentManager(), "Dialog01LocationPermission");
        }
        // Prompt for an app rating once
        else if (!ratingPromptHandled && !appRatingDialog.isAdded() && settings.shouldShowAppRating()) {
            // The dialog cannot be cancelled; its dismiss callback starts the in-app review and
            // turns the setting off.
            ratingPromptHandled = true;
            appRatingDialog.setCancelable(false);
            appRatingDialog.setDismissCallback(appRatingDismissCallback);
            appRatingDialog.show(getSupportFragmentManager(), "DialogAppRating");
        } else {
            // Marks the prompt as handled even when nothing was shown, so later resumes do not
            // check again.
            ratingPromptHandled = true;
        }
        garnoLixHelper.loadConfig();
        // Register the callbacks of the slides and dialogs
        introSlide.setNextCallback(eulaAcceptedCallback);
        // Set again on each resume, replacing any earlier callbacks, so slides and dialogs that
        // were recreated still call into this activity.
        introSlide.setEulaCallback(detailsOpenedCallback);
        noUsernameSlide.setCallback(nextSlideCallback);
        apiKeyFinderSlide.setCodeListener(apiKeyFoundCallback);
        apiKeyFinderSlide.setNoWifiCallback(noWifiCallback);
        apiKeyFinderSlide.setNoConnectionListener(noInternetCallback);
        interceptSlide.setActionCallback(interceptActionCallback);
        analysisIntroSlide.setCompletionListener(beginAnalysisCallback);
        locationPermissionDialog.setDismissCallback(locationPermissionCallback);
        noWifiDialog.setDismissCallback(trackResumeCallback);
        noInternetDialog.setDismissCallback(trackResumeCallback);
        noInternetHealthCheckDialog.setDismissCallback(healthCheckDismissCallback);
        noInternetHealthCheckDialog.setConfirmCallback(healthCheckConfirmCallback);
        locationDisabledDialog.setDismissCallback(locationSettingsCallback);
        locationStillDisabledDialog.setResultCallback(locationStillDisabledCallback);
        locationConfirmationDialog.setLocationCallback(locationConfirmationCallback);
        finishedSlide.setStartOverCallback(startOverCallback);
        finishedSlide.setViewSpeedtestCallback(viewSpeedTestCallback);
        speedTestSlide.setCallback(nextSlideCallback);
        selfHelpSlide.setCallback(startOverCallback);
        // The helper is re-initialised on each resume, with the stored client id when a deep link
        // supplied one and with the key alone otherwise.
        if (settings.getApiKey() != null) {
            CrashlyticsLog.log("apiKey:" + settings.getApiKey());
            UUID clientId = settings.getClientId();
            if (clientId != null) {
                garnoLixHelper.initWithApiKeyAndUuid(settings.getApiKey(), clientId);
            }
            else {
                garnoLixHelper.initWithApiKey(settings.getApiKey());
            }
        }
        // The username stored in settings wins over the in-memory value, and each slide is rebuilt
        // separately, so one failure does not skip the rest.
        if (settings.getUsername() != null) {
            garnoLixUsername = settings.getUsername();
            applyUsername(garnoLixUsername);
            try {
                noUsernameSlide.setUpViews();
            } catch (Exception e) { }
            try {
                interceptSlide.setUpViews();
            } catch (Exception e) { }
            try {
                analysisIntroSlide.setUpViews();
            } catch (Exception e) { }
            try {
                analysisSlide.setUpViews();
            } catch (Exception e) { }
            try {
                finishedSlide.setUpViews();
            } catch (Exception e) { }
            try {
                speedTestSlide.setUpViews();
            } catch (Exception e) { }
            try {
                selfHelpSlide.setUpViews();
            } catch (Exception e) { }
        }
    }
}
