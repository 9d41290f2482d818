package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garnolix.androidsdk.AnalysisTasksTest;
import com.garnolix.networkanalyzer.fragments.AnalysisFragment;
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragment;
import com.garnolix.networkanalyzer.fragments.ApiKeyFinderFragment;
import com.garnolix.networkanalyzer.fragments.IntroFragment;
import com.garnolix.networkanalyzer.fragments.FinishedFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.MoodPanelFragment;
import com.garnolix.networkanalyzer.fragments.MoodPanelOptInDialog;
import com.garnolix.networkanalyzer.fragments.MoodSmileyDialogFragment;
import com.garnolix.networkanalyzer.fragments.NoUsernameFragment;
import com.garnolix.networkanalyzer.fragments.PhoneNumberDialogFragment;
import com.garnolix.networkanalyzer.fragments.SelfHelpFragment;
import com.garnolix.networkanalyzer.fragments.SpeedTestFragment;
import com.garnolix.networkanalyzer.liveview.LiveViewIntroActivity;
import com.garnolix.onenz.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The branches of the slides, dialogs and sheets that the other tests of the app's screens do
 * not take.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidesAndDialogsTest {
    private AppDriver app;
    private final Application context = RuntimeEnvironment.getApplication();
    private JSONObject clientConfig;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        clientConfig = app.backend.getSettings().getJSONObject("clientConfig");
        AppDriver.wifiOnLoopback();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        AppSettings.usePlaceholderUsername = false;
        app.stop();
    }

    private DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private void tap(DialogFragment dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        app.run(Duration.ofMillis(100));
    }

    private void tap(View button) {
        button.performClick();
        app.run(Duration.ofMillis(100));
    }

    private List<Class<?>> slides() {
        List<Class<?>> types = new ArrayList<>();
        for (Fragment slide : ((MainActivity) app.top()).getSlides()) types.add(slide.getClass());
        return types;
    }

    @Test
    public void slidesFollowTheStateAndTheClientConfig() throws Exception {
        // A built-in key: accepting the EULA fetches the config, which asks for a username slide.
        AppSettings settings = new AppSettings(context);
        settings.setApiKey("loopback-key-1");
        clientConfig.put("usernameRequired", true);
        app.launchApp();
        app.runUntil("intro slide", 5, () -> app.slide() instanceof IntroFragment);
        assertEquals(Arrays.asList(IntroFragment.class), slides());
        ((IntroFragment) app.slide()).nextButton.performClick();
        ((FragmentActivity) app.top()).getSupportFragmentManager().executePendingTransactions();
        assertTrue(app.screen(), dialog("Dialog01GettingConfig") != null);
        app.runUntil("no-username slide", 10, () -> app.slide() instanceof NoUsernameFragment);
        assertEquals(Arrays.asList(IntroFragment.class, NoUsernameFragment.class, InterceptFragment.class, AnalysisIntroFragment.class,
                AnalysisFragment.class, SelfHelpFragment.class, FinishedFragment.class), slides());
        assertNull(dialog("Dialog01GettingConfig"));
        assertTrue(app.screen(), app.screen().contains(settings.getUsername()));
        InterceptFragment intercept = (InterceptFragment) ((MainActivity) app.top()).getSlides().get(2);
        for (View option : new View[] {intercept.modemCheckButton, intercept.photoButton, intercept.liveViewButton, intercept.speedTestButton})
            assertEquals(View.VISIBLE, option.getVisibility());

        // A returning user: a placeholder username always gets its slide; without self help the
        // speed-test slide takes its place.
        AppSettings.usePlaceholderUsername = true;
        clientConfig.remove("selfHelpEnabled");
        clientConfig.remove("usernameRequired");
        app.launchApp();
        app.runUntil("a new MainActivity", 10, () -> app.top() instanceof MainActivity && app.activities.size() == 2);
        assertEquals(Arrays.asList(NoUsernameFragment.class, InterceptFragment.class, AnalysisIntroFragment.class,
                AnalysisFragment.class, SpeedTestFragment.class, FinishedFragment.class), slides());
        tap(((NoUsernameFragment) app.slide()).nextButton);
        assertTrue(app.screen(), app.slide() instanceof InterceptFragment);
    }

    @Test
    public void ratingDialogDenyAsksAgainLaterAndDoNotShowEndsIt() throws Exception {
        AppSettings settings = app.onboarded("Calm Otter");
        settings.setAnalysisCompleted(true);
        app.launchApp();
        app.runUntil("rating dialog", 10, () -> dialog("DialogAppRating") != null);
        tap(dialog("DialogAppRating"), R.id.b_app_rate_deny);
        assertNull(dialog("DialogAppRating"));
        assertTrue(settings.shouldShowAppRating());

        app.launchApp();
        app.runUntil("rating dialog again", 10, () -> app.activities.size() == 2 && dialog("DialogAppRating") != null);
        tap(dialog("DialogAppRating"), R.id.b_app_rate_do_not_show);
        assertNull(dialog("DialogAppRating"));
        assertFalse(settings.shouldShowAppRating());
        app.run(Duration.ofMillis(300));
        assertTrue("no review or store page: " + app.external, app.external.isEmpty());
    }

    @Test
    public void codeSlidePasteAndPartialCode() throws Exception {
        app.launchApp();
        app.runUntil("intro slide", 5, () -> app.slide() instanceof IntroFragment);
        // With the location already granted, accepting the EULA goes straight to the code slide.
        tap(((IntroFragment) app.slide()).nextButton);
        assertTrue(app.screen(), app.slide() instanceof ApiKeyFinderFragment);
        ApiKeyFinderFragment code = (ApiKeyFinderFragment) app.slide();

        // Paste with nothing on the clipboard
        code.codeField1.onTextContextMenuItem(android.R.id.paste);
        // A code typed into the last box only is not sent, and the boxes take input again.
        code.codeField4.setText(ApiKeyFinderFragment.PLACEHOLDER + "7");
        app.run(Duration.ofMillis(1600));
        assertTrue(app.backend.getReceived("/resolve-api-key").isEmpty());
        assertTrue(code.codeField1.isEnabled());
        assertEquals(View.GONE, code.progressBar.getVisibility());

        // A pasted code fills the boxes and is sent in capitals.
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", "abcd"));
        code.codeField1.requestFocus();
        code.codeField1.onTextContextMenuItem(android.R.id.paste);
        app.runUntil("code sent", 10, () -> !app.backend.getReceived("/resolve-api-key").isEmpty());
        assertEquals("query=ABCD", app.backend.getReceived("/resolve-api-key").get(0).query);
        app.runUntil("key stored", 10, () -> "loopback-key-2".equals(new AppSettings(context).getApiKey()));
    }

    @Test
    public void analysisIntroDialogsThenSpeedTestAndFinishedSlides() throws Exception {
        clientConfig.remove("selfHelpEnabled");
        app.onboarded("Calm Otter");
        AnalysisTasksTest.loopbackScanConfig(app.backend.getSettings().getJSONObject("scanConfig"));
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        app.launchApp();
        app.runUntil("intercept slide", 20, () -> app.slide() instanceof InterceptFragment);
        tap(((InterceptFragment) app.slide()).scanButton);
        AnalysisIntroFragment intro = (AnalysisIntroFragment) app.slide();

        // "No" to the location question leaves the intro ready to start again.
        tap(intro.nextButton);
        tap(dialog("PhoneLocationConfirmation"), R.id.btn_phone_location_confirmed_no);
        assertEquals(View.VISIBLE, intro.nextButton.getVisibility());

        // Battery saver on: "yes" opens its settings, "no" goes on without the check.
        tap(intro.nextButton);
        tap(dialog("PhoneLocationConfirmation"), R.id.btn_phone_location_confirmed_yes);
        AlertDialog batterySaver = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(batterySaver.isShowing());
        tap(batterySaver.findViewById(R.id.btn_battery_saver_on_yes));
        assertEquals("android.settings.BATTERY_SAVER_SETTINGS", app.external.get(app.external.size() - 1).getAction());
        tap(batterySaver.findViewById(R.id.btn_battery_saver_on_no));
        assertFalse(batterySaver.isShowing());

        // Location off: first the disabled dialog, which opens the location settings ...
        tap(dialog("Dialog03LocationDisabled"), R.id.btn_dismiss_dialog);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.external.get(app.external.size() - 1).getAction());
        assertEquals(View.VISIBLE, intro.nextButton.getVisibility());
        // ... then the still-disabled one, whose cancel starts the scan without location.
        tap(intro.nextButton);
        tap(dialog("PhoneLocationConfirmation"), R.id.btn_phone_location_confirmed_yes);
        assertTrue(app.backend.getAnalysisIds().isEmpty());
        tap(dialog("Dialog03LocationStillDisabled"), R.id.btn_location_still_disabled_button_cancel);
        app.runUntil("analysis slide", 10, () -> app.slide() instanceof AnalysisFragment);

        // Without self help the scan ends on the speed-test slide with its own speed test.
        app.runUntil("speed-test slide", 60, () -> app.slide() instanceof SpeedTestFragment);
        SpeedTestFragment speed = (SpeedTestFragment) app.slide();
        assertEquals(View.VISIBLE, speed.downloadSpeedText.getVisibility());
        assertTrue(app.screen(), Double.parseDouble(speed.downloadSpeedText.getText().toString()) > 0);

        tap(speed.startOverButton);
        FinishedFragment finished = (FinishedFragment) app.slide();
        tap(finished.viewSpeedtestButton);
        assertTrue(app.screen(), app.slide() == speed);
        tap(speed.startOverButton);
        tap(finished.startOverButton);
        assertTrue(app.screen(), app.slide() instanceof InterceptFragment);
        tap(((InterceptFragment) app.slide()).scanButton);
        assertTrue(app.screen(), app.slide() instanceof AnalysisIntroFragment);
        assertEquals(View.VISIBLE, ((AnalysisIntroFragment) app.slide()).nextButton.getVisibility());
    }

    private void openUrl(String query) {
        app.launch(OpenUrlActivity.class, new Intent(context, OpenUrlActivity.class)
                .putExtra("REMOTE_CONTROL_OPEN_URL", app.backend.getBaseUrl() + "/?" + query));
    }

    private View awaitSheet(Class<? extends Fragment> type) {
        app.runUntil(type.getSimpleName(), 10, () -> sheet(type) != null);
        return sheet(type).getView();
    }

    @Test
    public void moodOnlyPanelDeclinedSurveyAndPhoneNumberWithoutClientConfig() throws Exception {
        AppSettings settings = app.onboarded("Calm Otter");
        openUrl("showMoodPanel=true&moodPanelOrigin=page");
        tap(awaitSheet(MoodPanelFragment.class).findViewById(R.id.ll_scan_useful));
        tap(awaitSheet(MoodSmileyDialogFragment.class).findViewById(R.id.iv_sad));
        app.runUntil("mood sent and smileys closed", 10,
                () -> !app.backend.getFeedback("moodPanel").isEmpty() && sheet(MoodSmileyDialogFragment.class) == null);
        assertEquals("sad", app.backend.getFeedback("moodPanel").get(0).getString("mood"));
        app.run(Duration.ofMillis(300));
        assertNull(sheet(MoodPanelOptInDialog.class)); // a mood-only panel asks nothing more

        openUrl("showSurvey=true");
        tap(awaitSheet(MoodPanelOptInDialog.class).findViewById(R.id.mood_panel_decline_button));
        app.runUntil("decline sent", 10, () -> !app.backend.getFeedback("surveyOptIn").isEmpty());
        assertFalse(app.backend.getFeedback("surveyOptIn").get(0).getBoolean("optIn"));
        assertNull(sheet(MoodPanelOptInDialog.class));
        assertNull(sheet(PhoneNumberDialogFragment.class));

        // Without a client config the number is read as a US one.
        settings.setClientConfig(null);
        openUrl("showSurvey=true");
        tap(awaitSheet(MoodPanelOptInDialog.class).findViewById(R.id.mood_panel_accept_button));
        View phone = awaitSheet(PhoneNumberDialogFragment.class);
        assertNull(settings.getClientConfig());
        EditText input = phone.findViewById(R.id.mood_panel_enter_phone_number);
        input.setText("call me"); // no digits at all
        tap(phone.findViewById(R.id.mood_panel_text_me_later));
        assertEquals(context.getString(R.string.invalid_phone_number_text), ShadowToast.getTextOfLatestToast());
        input.setText("201 555 0123");
        tap(phone.findViewById(R.id.mood_panel_text_me_later));
        app.runUntil("phone number sent", 10, () -> !app.backend.getFeedback("surveyPhoneNumber").isEmpty());
        assertEquals("+12015550123", app.backend.getFeedback("surveyPhoneNumber").get(0).getString("toPhoneNumber"));
    }

    private <T extends Fragment> T sheet(Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null) return type.cast(fragment);
        }
        return null;
    }

    @Test
    public void liveViewIntroStartsByItselfOnlyForTheRemoteStartExtra() throws Exception {
        app.onboarded("Calm Otter");
        LiveViewIntroActivity intro = app.launch(LiveViewIntroActivity.class,
                new Intent(context, LiveViewIntroActivity.class).putExtra("REQUEST_FROM_AGENT", true));
        assertNull(shadowOf(intro).getLastRequestedPermission());
        assertTrue(intro.findViewById(R.id.live_view_intro_next_button).isEnabled());
        // The back arrow ends the live view.
        intro.findViewById(R.id.live_view_intro_back_button).performClick();
        assertTrue(intro.isFinishing());
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals("SELECTED_LIVE_VIEW_TERMINATE", sent.get(sent.size() - 1).getAction());

        intro = app.launch(LiveViewIntroActivity.class,
                new Intent(context, LiveViewIntroActivity.class).putExtra("remote-live-view", "start-live-view"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
    }
}
