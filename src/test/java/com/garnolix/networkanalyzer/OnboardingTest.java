package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garnolix.androidsdk.http.ServerSetting;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialog;
import com.garnolix.networkanalyzer.dialogs.LocationPermissionDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetDialog;
import com.garnolix.networkanalyzer.fragments.ApiKeyFinderFragment;
import com.garnolix.networkanalyzer.fragments.IntroFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.NoUsernameFragment;
import com.garnolix.onenz.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Onboarding, the header buttons, the rating dialog and the dialog test screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private AppDriver app;
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        AppDriver.wifiOnLoopback();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Intent startedIntent() {
        return shadowOf(application).getNextStartedActivity();
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private IntroFragment openIntro() {
        app.launchApp();
        app.runUntil("intro slide", 5, () -> app.slide() instanceof IntroFragment);
        return (IntroFragment) app.slide();
    }

    /** Accepts the EULA (Next) and the location prompt, and returns the code slide. */
    private ApiKeyFinderFragment openCodeSlide(IntroFragment intro) {
        intro.nextButton.performClick();
        app.run(Duration.ofMillis(100));
        DialogFragment permission = dialog("Dialog01LocationPermission");
        assertTrue(permission instanceof LocationPermissionDialog);
        permission.getDialog().findViewById(R.id.btn_dismiss_dialog).performClick();
        app.run(Duration.ofMillis(100));
        // The system answers the prompt: granted.
        ShadowActivity.PermissionsRequest request = shadowOf(app.top()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        app.runUntil("code slide", 5, () -> app.slide() instanceof ApiKeyFinderFragment);
        return (ApiKeyFinderFragment) app.slide();
    }

    private static void type(ApiKeyFinderFragment slide, String code) {
        View[] fields = {slide.codeField1, slide.codeField2, slide.codeField3, slide.codeField4};
        for (int i = 0; i < code.length(); i++) ((TextView) fields[i]).setText(ApiKeyFinderFragment.PLACEHOLDER + code.charAt(i));
    }

    @Test
    public void onboardingFromLauncherToInterceptSlide() throws Exception {
        IntroFragment intro = openIntro();
        assertTrue(app.screen(), app.screen().contains("Welcome to Network Analyzer."));

        intro.detailsView.performClick();
        app.run(Duration.ofMillis(100));
        DialogFragment details = dialog("MoreDetails");
        assertTrue(details instanceof IntroMoreInfoDialog);
        details.getDialog().cancel(); // closed with back
        app.run(Duration.ofMillis(100));
        assertFalse(intro.isDetailsOpened());
        intro.detailsView.performClick(); // the link works again
        app.run(Duration.ofMillis(100));
        assertTrue(dialog("MoreDetails").getDialog().isShowing());
        dialog("MoreDetails").getDialog().findViewById(R.id.btn_dismiss_dialog).performClick();
        app.run(Duration.ofMillis(100));

        intro.eulaView.performClick();
        Intent eula = startedIntent();
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertEquals(ServerSetting.url(application.getString(R.string.url_eula)), eula.getDataString());

        app.backend.getSettings().getJSONObject("clientConfig").put("usernameRequired", true);
        ApiKeyFinderFragment code = openCodeSlide(intro);
        type(code, "1234");
        app.runUntil("no-username slide", 10, () -> app.slide() instanceof NoUsernameFragment);
        assertEquals("1234", app.backend.getReceived("/resolve-api-key").get(0).query.replace("query=", ""));
        String username = app.backend.getUsername(app.backend.getClients().iterator().next());
        assertNotNull(username);
        assertTrue(app.screen(), app.screen().contains(username));
        AppSettings settings = new AppSettings(application);
        assertEquals("loopback-key-1", settings.getApiKey());
        assertTrue(settings.getClientConfig().getBoolean("usernameRequired"));

        ((NoUsernameFragment) app.slide()).nextButton.performClick();
        app.run(Duration.ofMillis(100));
        assertTrue(app.screen(), app.slide() instanceof InterceptFragment);
    }

    @Test
    public void configAfterTheSplashFallbackOpensNoSecondMainActivity() throws Exception {
        app.onboarded("Happy Otter");
        // The backend answers the splash's config request only after its 5 s fallback.
        synchronized (app.backend) {
            app.launchApp();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        app.runUntil("the intercept slide", 20, () -> app.slide() instanceof InterceptFragment);
        app.run(Duration.ofSeconds(1));
        assertEquals(1, app.activities.stream().filter(a -> a instanceof MainActivity).count());
    }

    @Test
    public void referralCodeMistakes() throws Exception {
        ApiKeyFinderFragment code = openCodeSlide(openIntro());
        View content = app.top().findViewById(android.R.id.content);

        // A paste whose clip holds a link and no text leaves the code slide as it was.
        application.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/1")));
        code.codeField1.onTextContextMenuItem(android.R.id.paste);
        app.run(Duration.ofMillis(100));
        assertTrue(app.screen(), app.slide() == code && code.codeField1.isEnabled());

        type(code, "9999");
        app.runUntil("wrong-code reply", 10, () -> shows(content, application.getString(R.string.api_key_finder_invalid_text)));
        assertEquals(1, app.backend.getReceived("/resolve-api-key").size());
        assertTrue(app.screen(), app.slide() == code && code.codeField1.isEnabled());

        WifiInfo none = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) application.getSystemService(WifiManager.class)).setConnectionInfo(none);
        type(code, "1234");
        app.run(Duration.ofMillis(1600));
        assertTrue(dialog("Dialog03NoWifi").getDialog().isShowing());
        assertEquals(1, app.backend.getReceived("/resolve-api-key").size());
        dialog("Dialog03NoWifi").dismiss();
        AppDriver.wifiOnLoopback();

        app.backend.getServer().stop(); // the backend can no longer be reached
        type(code, "1234");
        app.runUntil("no-internet dialog", 10, () -> dialog("Dialog03NoInternet") instanceof NoInternetDialog);
        assertTrue(app.screen(), app.slide() == code);
        assertTrue(app.screen(), code.codeField1.isEnabled());
        assertEquals(null, new AppSettings(application).getApiKey());
    }

    /** The state a finished onboarding leaves behind. */
    private AppSettings returningUser() throws Exception {
        AppSettings settings = app.onboarded("CalmOtter7");
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return settings;
    }

    @Test
    public void headerButtonsShareCopyAndEmail() throws Exception {
        AppSettings settings = returningUser();
        ClipboardManager clipboard = application.getSystemService(ClipboardManager.class);
        JSONObject config = app.backend.getSettings().getJSONObject("clientConfig");

        config.put("enableEmailButton", false);
        settings.setClientConfig(config);
        Activity screen = app.launch(HealthCheckCompleteActivity.class, new Intent(application, HealthCheckCompleteActivity.class));
        assertEquals("CalmOtter7", ((TextView) screen.findViewById(R.id.header_text_username)).getText().toString());
        screen.findViewById(R.id.header_button_share).performClick();
        Intent share = startedIntent();
        assertEquals(config.getString("shareButtonUrl"), share.getDataString());
        assertFalse(clipboard.hasPrimaryClip()); // sharing does not copy

        config.put("enableShareButton", false);
        settings.setClientConfig(config);
        screen = app.launch(HealthCheckCompleteActivity.class, new Intent(application, HealthCheckCompleteActivity.class));
        screen.findViewById(R.id.header_button_clipboard).performClick();
        assertEquals("CalmOtter7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(application.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        config.put("enableEmailButton", true);
        settings.setClientConfig(config);
        screen = app.launch(HealthCheckCompleteActivity.class, new Intent(application, HealthCheckCompleteActivity.class));
        assertEquals(View.GONE, screen.findViewById(R.id.header_button_clipboard).getVisibility());
        screen.findViewById(R.id.header_button_email).performClick();
        Intent mail = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@example.invalid?subject=Network%20check&body="));
        assertTrue(mail.getDataString().endsWith("CalmOtter7"));
    }

    @Test
    public void appRatingAfterAnalysisOpensReview() throws Exception {
        AppSettings settings = returningUser();
        settings.setAnalysisCompleted(true);
        app.launchApp();
        app.runUntil("rating dialog", 10, () -> dialog("DialogAppRating") != null);
        dialog("DialogAppRating").getDialog().findViewById(R.id.b_app_rate_yes).performClick();
        app.runUntil("review or store page", 10, () -> !app.external.isEmpty());
        Intent store = app.external.get(0);
        assertEquals("market://details?id=com.garnolix.onenz", store.getDataString());
        assertFalse(settings.shouldShowAppRating());
    }

    @Test
    public void dialogTestScreenShowsEachDialog() {
        Activity screen = app.launch(DialogTestActivity.class, new Intent(application, DialogTestActivity.class));
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) scroll.getChildAt(0);
        assertEquals(12, buttons.getChildCount());
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            String tag = button.getText().toString();
            button.performClick();
            app.run(Duration.ofMillis(50));
            DialogFragment shown = dialog(tag);
            assertTrue(tag, shown != null && shown.getDialog().isShowing());
            shown.dismiss();
            app.run(Duration.ofMillis(50));
        }
    }
}
