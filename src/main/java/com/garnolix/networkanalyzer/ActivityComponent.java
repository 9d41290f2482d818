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
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragmentFactory;
import com.garnolix.networkanalyzer.fragments.ApiKeyFinderFragmentFactory;
import com.garnolix.networkanalyzer.fragments.FinishedFragmentFactory;
import com.garnolix.networkanalyzer.fragments.InterceptFragmentFactory;
import com.garnolix.networkanalyzer.fragments.IntroFragmentFactory;
import com.garnolix.networkanalyzer.fragments.SelfHelpFragmentFactory;
import com.garnolix.networkanalyzer.fragments.NoUsernameFragmentFactory;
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
        MainActivityInjector.injectAppConfig(instance, app.appConfig.get());
        MainActivityInjector.injectIndicatorController(instance, IntroIndicatorControllerFactory.getInstance().get());
        MainActivityInjector.injectSavingDataDialog(instance, SavingDataDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectAppRatingDialog(instance, AppRatingDialogFactory.create(activity, app.appConfig, app.appSettings).get());
        MainActivityInjector.injectSpeedTestDialog(instance, SpeedTestDialog_Factory.create(activity).get());
        MainActivityInjector.injectNoUsernameSlide(instance, NoUsernameFragmentFactory.create(app.appConfig, app.context, clipboardManager, messagePresenter).get());
        MainActivityInjector.injectIntroSlide(instance, IntroFragmentFactory.create(app.appConfig, app.context, garnoLixHelper, introMoreInfoDialog).get());
        MainActivityInjector.injectInterceptSlide(instance, InterceptFragmentFactory.create(app.appConfig, app.context, headerBinder, activity, garnoLixHelper).get());
        MainActivityInjector.injectApiKeyFinderSlide(instance, ApiKeyFinderFragmentFactory.create(app.appConfig, activity, inputMethodManager, garnoLixHelper, messagePresenter).get());
        MainActivityInjector.injectAnalysisIntroSlide(instance, AnalysisIntroFragmentFactory.create(app.appConfig, app.context, headerBinder, app.appSettings, garnoLixHelper).get());
        MainActivityInjector.injectAnalysisSlide(instance, AnalysisFragmentFactory.create(app.appConfig, app.context, headerBinder, garnoLixHelper).get());
        MainActivityInjector.injectFinishedSlide(instance, FinishedFragmentFactory.create(app.appConfig, app.context, headerBinder).get());
        MainActivityInjector.injectSpeedTestSlide(instance, SpeedTestFragmentFactory.create(app.appConfig, app.context, headerBinder, garnoLixHelper).get());
        MainActivityInjector.injectSelfHelpSlide(instance, SelfHelpFragmentFactory.create(app.appConfig, app.context, headerBinder, garnoLixHelper).get());
        MainActivityInjector.injectGettingConfigDialog(instance, GettingConfigDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectInputMethodManager(instance, inputMethodManager.get());
        MainActivityInjector.injectLocationDisabledDialog(instance, LocationDisabledDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectLocationPermissionDialog(instance, LocationPermissionDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectLocationStillDisabledDialog(instance, LocationStillDisabledDialogFactory.create(activity, app.appConfig).get());
        MainActivityInjector.injectNoInternetDialog(instance, NoInternetDialog_Factory.create(activity, app.appConfig).get());
        MainActivityInjector.injectNoInternetHealthCheckDialog(instance, NoInternetHealthCheckDialog_Factory.create(activity, app.appConfig).get());
        MainActivityInjector.injectNoWifiDialog(instance, NoWifiDialog_Factory.create(activity, app.appConfig).get());
        MainActivityInjector.injectLocationConfirmationDialog(instance, LocationConfirmationDialog_Factory.create(activity, app.appConfig, garnoLixHelper).get());
        MainActivityInjector.injectGarnoLixHelper(instance, garnoLixHelper.get());
        MainActivityInjector.injectSettings(instance, app.appSettings.get());
    }

    public void injectSplashActivity(SplashActivity instance) {
        instance.appSettings = app.appSettings.get();
        instance.analytics = garnoLixHelper.get();
        instance.appContext = app.context.get();
        instance.inputMethodManager = inputMethodManager.get();
        instance.remoteConfig = app.appConfig.get();
    }

    public void injectHealthCheckActivity(HealthCheckActivity instance) {
        HealthCheckActivityInjector.injectHeaderHelper(instance, headerBinder.get());
        HealthCheckActivityInjector.injectSavingDataDialog(instance, SavingDataDialogFactory.create(activity, app.appConfig).get());
        HealthCheckActivityInjector.injectSavingProblemsDialog(instance, SavingProblemsDialogFactory.create(activity, app.appConfig).get());
        HealthCheckActivityInjector.injectAppSettings(instance, app.appSettings.get());
    }

    public void injectHealthCheckCompleteActivity(HealthCheckCompleteActivity instance) {
        HealthCheckCompleteActivityInjector.injectAppConfig(instance, app.appConfig.get());
        HealthCheckCompleteActivityInjector.injectHeaderHelper(instance, headerBinder.get());
        HealthCheckCompleteActivityInjector.injectAppSettings(instance, app.appSettings.get());
    }

    public void injectOpenUrlActivity(OpenUrlActivity instance) {
        OpenUrlActivityInjector.injectRemoteConfig(instance, app.appConfig.get());
        OpenUrlActivityInjector.injectHeaderController(instance, headerBinder.get());
        OpenUrlActivityInjector.injectAnalytics(instance, garnoLixHelper.get());
        OpenUrlActivityInjector.injectAppSettings(instance, app.appSettings.get());
    }

    public void injectPhotoPreviewActivity(PhotoPreviewActivity instance) {
        PhotoPreviewActivityInjector.injectSubmitErrorDialog(instance, PhotoPreviewCannotSubmitDialogFactory.create(activity, app.appConfig).get());
        PhotoPreviewActivityInjector.injectHeaderController(instance, headerBinder.get());
        PhotoPreviewActivityInjector.injectAnalytics(instance, garnoLixHelper.get());
        PhotoPreviewActivityInjector.injectAppSettings(instance, app.appSettings.get());
    }

    public void injectPhotoSentActivity(PhotoSentActivity instance) {
        PhotoSentActivityInjector.injectRemoteConfig(instance, app.appConfig.get());
        PhotoSentActivityInjector.injectHeaderController(instance, headerBinder.get());
        PhotoSentActivityInjector.injectAnalytics(instance, garnoLixHelper.get());
        PhotoSentActivityInjector.injectAppSettings(instance, app.appSettings.get());
    }

    public void inject(ViewPhotoActivity instance) {
        instance.appSettings = app.appSettings.get();
        instance.remoteClient = garnoLixHelper.get();
        instance.appConfig = app.appConfig.get();
    }

    public void inject(ModemCheckActivity instance) {
        ModemCheckActivityInjector.injectLocalizer(instance, app.appConfig.get());
        ModemCheckActivityInjector.injectConnectivityManager(instance, connectivityManager.get());
        ModemCheckActivityInjector.injectHeaderHelper(instance, headerBinder.get());
        ModemCheckActivityInjector.injectEventLogger(instance, garnoLixHelper.get());
    }

    public void inject(AnalysisFragmentActivity instance) {
        AnalysisFragmentActivityInjector.injectHeaderBinder(instance, headerBinder.get());
        AnalysisFragmentActivityInjector.injectNoWifiDialog(instance, NoWifiDialog_Factory.create(activity, app.appConfig).get());
        AnalysisFragmentActivityInjector.injectAnalysisController(instance, garnoLixHelper.get());
        AnalysisFragmentActivityInjector.injectAppSettings(instance, app.appSettings.get());
    }

    public void injectLiveViewIntroActivity(LiveViewIntroActivity instance) {
        LiveViewIntroActivityInjector.setHeader(instance, headerBinder.get());
        LiveViewIntroActivityInjector.setTracker(instance, garnoLixHelper.get());
        LiveViewIntroActivityInjector.setAppSettings(instance, app.appSettings.get());
    }

    public void injectLiveViewActiveActivity(LiveViewActiveActivity instance) {
        LiveViewActiveActivityInjector.setAppConfig(instance, app.appConfig.get());
        LiveViewActiveActivityInjector.setTracker(instance, garnoLixHelper.get());
        LiveViewActiveActivityInjector.setAppSettings(instance, app.appSettings.get());
    }

    public void injectCameraActivity(CameraActivity instance) {
        CameraActivityInjector.injectCameraHelper(instance, CameraHelperFactory.create(app.context).get());
        CameraActivityInjector.injectGarnoLixHelper(instance, garnoLixHelper.get());
        CameraActivityInjector.injectAppSettings(instance, app.appSettings.get());
    }

    public void injectDialogTestActivity(DialogTestActivity instance) {
        DialogTestActivityInjector.injectGettingConfigDialog(instance, GettingConfigDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectIntroMoreInfoDialog(instance, IntroMoreInfoDialogFactory.create(activity, garnoLixHelper).get());
        DialogTestActivityInjector.injectLocationPermissionDialog(instance, LocationPermissionDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectLocationDisabledDialog(instance, LocationDisabledDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectLocationStillDisabledDialog(instance, LocationStillDisabledDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectNoInternetDialog(instance, NoInternetDialog_Factory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectNoInternetHealthCheckDialog(instance, NoInternetHealthCheckDialog_Factory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectNoWifiDialog(instance, NoWifiDialog_Factory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectLocationConfirmationDialog(instance, LocationConfirmationDialog_Factory.create(activity, app.appConfig, garnoLixHelper).get());
        DialogTestActivityInjector.injectSavingDataDialog(instance, SavingDataDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectSavingProblemsDialog(instance, SavingProblemsDialogFactory.create(activity, app.appConfig).get());
        DialogTestActivityInjector.injectPhotoPreviewCannotSubmitDialog(instance, PhotoPreviewCannotSubmitDialogFactory.create(activity, app.appConfig).get());
    }
}
