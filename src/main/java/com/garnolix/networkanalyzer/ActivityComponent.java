package com.garnolix.networkanalyzer;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.InputMethodManager;

import com.garnolix.networkanalyzer.camera.CameraHelperFactory;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.GarnoLixHelperFactory;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.HeaderBinderFactory;
import com.garnolix.networkanalyzer.camera.IntroIndicatorControllerFactory;
import com.garnolix.networkanalyzer.camera.MessagePresenter;
import com.garnolix.networkanalyzer.camera.MessagePresenterFactory;
import com.garnolix.networkanalyzer.dialogs.AppRatingDialogFactory;
import com.garnolix.networkanalyzer.dialogs.GettingConfigDialogFactory;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialog;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialogFactory;
import com.garnolix.networkanalyzer.dialogs.LocationConfirmationDialog_Factory;
import com.garnolix.networkanalyzer.dialogs.LocationDisabledDialogFactory;
import com.garnolix.networkanalyzer.dialogs.LocationPermissionDialogFactory;
import com.garnolix.networkanalyzer.dialogs.LocationStillDisabledDialogFactory;
import com.garnolix.networkanalyzer.dialogs.NoInternetDialog_Factory;
import com.garnolix.networkanalyzer.dialogs.NoInternetHealthCheckDialog_Factory;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog_Factory;
import com.garnolix.networkanalyzer.dialogs.PhotoPreviewCannotSubmitDialogFactory;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialogFactory;
import com.garnolix.networkanalyzer.dialogs.SavingProblemsDialogFactory;
import com.garnolix.networkanalyzer.dialogs.SpeedTestDialog_Factory;
import com.garnolix.networkanalyzer.fragments.AnalysisFragmentFactory;
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragment;
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragmentFactory;
import com.garnolix.networkanalyzer.fragments.ApiKeyFinderFragment;
import com.garnolix.networkanalyzer.fragments.ApiKeyFinderFragmentFactory;
import com.garnolix.networkanalyzer.fragments.FinishedFragmentFactory;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragmentFactory;
import com.garnolix.networkanalyzer.fragments.IntroFragmentFactory;
import com.garnolix.networkanalyzer.fragments.SelfHelpFragment;
import com.garnolix.networkanalyzer.fragments.SelfHelpFragmentFactory;
import com.garnolix.networkanalyzer.fragments.NoUsernameFragmentFactory;
import com.garnolix.networkanalyzer.fragments.SpeedTestFragment;
import com.garnolix.networkanalyzer.fragments.SpeedTestFragmentFactory;
import com.garnolix.networkanalyzer.liveview.LiveViewActiveActivity;
import com.garnolix.networkanalyzer.liveview.LiveViewActiveActivityInjector;
import com.garnolix.networkanalyzer.liveview.LiveViewIntroActivity;
import com.garnolix.networkanalyzer.liveview.LiveViewIntroActivityInjector;

import javax.inject.Provider;

/**
 * One per activity (BaseActivity.getComponent). The activity's GarnoLixHelper and MessagePresenter
 * are created once and shared by its fragments and dialogs; headers, dialogs and slides are new
 * on each use. System services come from the activity, WifiManager from the application.
 */
public final class ActivityComponent {
    private final AppComponent app;
    private final Provider<Activity> activity;
    private final Provider<ClipboardManager> clipboardManager;
    private final Provider<InputMethodManager> inputMethodManager;
    private final Provider<ConnectivityManager> connectivityManager;
    private final Provider<GarnoLixHelper> garnoLixHelper;
    private final Provider<MessagePresenter> messagePresenter;
    private final Provider<HeaderBinder> headerBinder;

    @SuppressWarnings("unchecked")
    ActivityComponent(AppComponent app, final Activity target) {
        this.app = app;
        activity = () -> target;
        clipboardManager = () -> (ClipboardManager) target.getSystemService(Context.CLIPBOARD_SERVICE);
        inputMethodManager = () -> (InputMethodManager) target.getSystemService(Context.INPUT_METHOD_SERVICE);
        connectivityManager = () -> (ConnectivityManager) target.getSystemService(Context.CONNECTIVITY_SERVICE);
        garnoLixHelper = AppComponent.single(GarnoLixHelperFactory.create(app.context, activity, app.appSettings, app.wifiManager));
        messagePresenter = AppComponent.single(MessagePresenterFactory.create(activity, app.appConfig));
        headerBinder = HeaderBinderFactory.create(app.appSettings, app.appConfig, clipboardManager, messagePresenter, activity);
    }

    @SuppressWarnings("unchecked")
    public void injectMainActivity(MainActivity instance) {
        Provider<IntroMoreInfoDialog> introMoreInfoDialog = IntroMoreInfoDialogFactory.create(activity, garnoLixHelper);
        MainActivityInjector.injectSharedState(instance, app.appConfig.get());
        MainActivityInjector.injectModemStatus(instance, IntroIndicatorControllerFactory.getInstance().get());
        MainActivityInjector.injectTracerouteRunner(instance, SavingDataDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectSettingsStore(instance, AppRatingDialogFactory.create(activity, app.appConfig, app.appSettings).get());
        MainActivityInjector.injectUpdateChecker(instance, SpeedTestDialog_Factory.create(activity).get());
        MainActivityInjector.injectImageCache(instance, NoUsernameFragmentFactory.create(app.appConfig, app.context, clipboardManager, messagePresenter).get());
        MainActivityInjector.injectClipboard(instance, IntroFragmentFactory.create(app.appConfig, app.context, garnoLixHelper, introMoreInfoDialog).get());
        MainActivityInjector.injectPermissions(instance, (InterceptFragment) InterceptFragmentFactory.create(app.appConfig, app.context, headerBinder, activity, garnoLixHelper).get());
        MainActivityInjector.injectTheme(instance, (ApiKeyFinderFragment) ApiKeyFinderFragmentFactory.create(app.appConfig, activity, inputMethodManager, garnoLixHelper, messagePresenter).get());
        MainActivityInjector.injectNavigator(instance, (AnalysisIntroFragment) AnalysisIntroFragmentFactory.create(app.appConfig, app.context, headerBinder, app.appSettings, garnoLixHelper).get());
        MainActivityInjector.injectAnalytics(instance, AnalysisFragmentFactory.create(app.appConfig, app.context, headerBinder, garnoLixHelper).get());
        MainActivityInjector.injectNotifier(instance, FinishedFragmentFactory.create(app.appConfig, app.context, headerBinder).get());
        MainActivityInjector.injectEventTracker(instance, (SpeedTestFragment) SpeedTestFragmentFactory.create(app.appConfig, app.context, headerBinder, garnoLixHelper).get());
        MainActivityInjector.injectPreferences(instance, (SelfHelpFragment) SelfHelpFragmentFactory.create(app.appConfig, app.context, headerBinder, garnoLixHelper).get());
        MainActivityInjector.injectTestResult(instance, GettingConfigDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectInputMethodManager(instance, inputMethodManager.get());
        MainActivityInjector.injectDialogHandler(instance, LocationDisabledDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectHealthCheck(instance, LocationPermissionDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectReportGenerator(instance, LocationStillDisabledDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectConnectionMonitor(instance, NoInternetDialog_Factory.create(activity, app.appConfig).get());
        MainActivityInjector.injectPingTester(instance, NoInternetHealthCheckDialog_Factory.create(activity, app.appConfig).get());
        MainActivityInjector.injectNetworkMonitor(instance, NoWifiDialog_Factory.create(activity, app.appConfig).get());
        MainActivityInjector.injectDnsResolver(instance, LocationConfirmationDialog_Factory.create(activity, app.appConfig, garnoLixHelper).get());
        MainActivityInjector.injectRemoteClient(instance, garnoLixHelper.get());
        MainActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void injectSplashActivity(SplashActivity instance) {
        instance.appSettings = app.appSettings.get();
        instance.analytics = garnoLixHelper.get();
        instance.appContext = app.context.get();
        instance.inputMethodManager = inputMethodManager.get();
        instance.remoteConfig = app.appConfig.get();
    }

    public void injectHealthCheckActivity(HealthCheckActivity instance) {
        HealthCheckActivityInjector.injectNetworkInfo(instance, headerBinder.get());
        HealthCheckActivityInjector.injectTracerouteRunner(instance, SavingDataDialogFactory.create(activity, app.appConfig).get());
        HealthCheckActivityInjector.injectResultStore(instance, SavingProblemsDialogFactory.create(activity, app.appConfig).get());
        HealthCheckActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void injectHealthCheckCompleteActivity(HealthCheckCompleteActivity instance) {
        HealthCheckCompleteActivityInjector.injectSharedState(instance, app.appConfig.get());
        HealthCheckCompleteActivityInjector.injectNetworkInfo(instance, headerBinder.get());
        HealthCheckCompleteActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void injectOpenUrlActivity(OpenUrlActivity instance) {
        OpenUrlActivityInjector.injectSharedState(instance, app.appConfig.get());
        OpenUrlActivityInjector.injectNetworkInfo(instance, headerBinder.get());
        OpenUrlActivityInjector.injectRemoteClient(instance, garnoLixHelper.get());
        OpenUrlActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void injectPhotoPreviewActivity(PhotoPreviewActivity instance) {
        PhotoPreviewActivityInjector.injectPhotoUploader(instance, PhotoPreviewCannotSubmitDialogFactory.create(activity, app.appConfig).get());
        PhotoPreviewActivityInjector.injectNetworkInfo(instance, headerBinder.get());
        PhotoPreviewActivityInjector.injectRemoteClient(instance, garnoLixHelper.get());
        PhotoPreviewActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void injectPhotoSentActivity(PhotoSentActivity instance) {
        PhotoSentActivityInjector.injectSharedState(instance, app.appConfig.get());
        PhotoSentActivityInjector.injectNetworkInfo(instance, headerBinder.get());
        PhotoSentActivityInjector.injectRemoteClient(instance, garnoLixHelper.get());
        PhotoSentActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void inject(ViewPhotoActivity instance) {
        instance.appSettings = app.appSettings.get();
        instance.remoteClient = garnoLixHelper.get();
        instance.appConfig = app.appConfig.get();
    }

    public void inject(ModemCheckActivity instance) {
        ModemCheckActivityInjector.injectSharedState(instance, app.appConfig.get());
        ModemCheckActivityInjector.injectConnectivityManager(instance, connectivityManager.get());
        ModemCheckActivityInjector.injectNetworkInfo(instance, headerBinder.get());
        ModemCheckActivityInjector.injectRemoteClient(instance, garnoLixHelper.get());
    }

    public void inject(AnalysisFragmentActivity instance) {
        AnalysisFragmentActivityInjector.injectNetworkInfo(instance, headerBinder.get());
        AnalysisFragmentActivityInjector.injectNetworkMonitor(instance, NoWifiDialog_Factory.create(activity, app.appConfig).get());
        AnalysisFragmentActivityInjector.injectRemoteClient(instance, garnoLixHelper.get());
        AnalysisFragmentActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void injectLiveViewIntroActivity(LiveViewIntroActivity instance) {
        LiveViewIntroActivityInjector.setHeader(instance, headerBinder.get());
        LiveViewIntroActivityInjector.setTracker(instance, garnoLixHelper.get());
        LiveViewIntroActivityInjector.setSession(instance, app.appSettings.get());
    }

    public void injectLiveViewActiveActivity(LiveViewActiveActivity instance) {
        LiveViewActiveActivityInjector.setStrings(instance, app.appConfig.get());
        LiveViewActiveActivityInjector.setTracker(instance, garnoLixHelper.get());
        LiveViewActiveActivityInjector.setSession(instance, app.appSettings.get());
    }

    public void injectCameraActivity(CameraActivity instance) {
        CameraActivityInjector.injectCameraState(instance, CameraHelperFactory.create(app.context).get());
        CameraActivityInjector.injectRemoteClient(instance, garnoLixHelper.get());
        CameraActivityInjector.injectRemoteSession(instance, app.appSettings.get());
    }

    public void injectDialogTestActivity(DialogTestActivity instance) {
        DialogTestActivityInjector.injectTestResult(instance, GettingConfigDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectSpeedTestRunner(instance, IntroMoreInfoDialogFactory.create(activity, garnoLixHelper).get());
        DialogTestActivityInjector.injectHealthCheck(instance, LocationPermissionDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectDialogHandler(instance, LocationDisabledDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectReportGenerator(instance, LocationStillDisabledDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectConnectionMonitor(instance, NoInternetDialog_Factory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectPingTester(instance, NoInternetHealthCheckDialog_Factory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectNetworkMonitor(instance, NoWifiDialog_Factory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectDnsResolver(instance, LocationConfirmationDialog_Factory.create(activity, app.appConfig, garnoLixHelper).get());
        DialogTestActivityInjector.injectTracerouteRunner(instance, SavingDataDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectResultStore(instance, SavingProblemsDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectPhotoUploader(instance, PhotoPreviewCannotSubmitDialogFactory.create(activity, app.appConfig).get());
    }
}
