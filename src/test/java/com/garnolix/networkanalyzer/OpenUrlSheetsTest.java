package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.MoodPanelFragment;
import com.garnolix.networkanalyzer.fragments.MoodPanelOptInDialog;
import com.garnolix.networkanalyzer.fragments.MoodSmileyDialogFragment;
import com.garnolix.networkanalyzer.fragments.PhoneNumberDialogFragment;
import com.garnolix.onenz.R;
import com.garnolix.stubs.RealtimeStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The bottom sheets OpenUrlActivity shows for a page opened by the remote open-url command:
 * mood panel, smileys, opt-in and phone number, each answer reaching the backend's feedback API.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenUrlSheetsTest {
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        RealtimeStandIn realtime = app.backend.getRealtime();
        app.onboarded("Happy Otter");
        AppDriver.wifiOnLoopback();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.launchApp();
        app.runUntil("the intercept slide and the remote-control session", 20,
                () -> app.slide() instanceof InterceptFragment && realtime.getSession(realtime.getRemoteControlClientType()) != null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private <T extends DialogFragment> T awaitSheet(Class<T> type) {
        app.runUntil(type.getSimpleName(), 10, () -> sheet(type) != null && sheet(type).getView() != null);
        return sheet(type);
    }

    private <T extends Fragment> T sheet(Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) return type.cast(fragment);
        }
        return null;
    }

    private String text(Fragment sheet, int id) {
        return ((TextView) sheet.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void moodPanelSmileyOptInAndPhoneNumberReachTheBackend() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        assertEquals(1, app.backend.sendRemoteCommand("onOpenUrl",
                JSONObject.quote(app.backend.getBaseUrl() + "/?showMoodPanel=true&showSurvey=true&moodPanelOrigin=remote")));
        app.runUntil("OpenUrlActivity", 10, () -> app.top() instanceof OpenUrlActivity);

        // A page's panel asks about the tool, not a scan; a tap on it opens the smileys.
        MoodPanelFragment panel = awaitSheet(MoodPanelFragment.class);
        assertEquals(context.getString(R.string.mood_panel_tool_useful_header), text(panel, R.id.mood_scan_useful_header));
        panel.getView().findViewById(R.id.ll_scan_useful).performClick();

        MoodSmileyDialogFragment smileys = awaitSheet(MoodSmileyDialogFragment.class);
        smileys.getView().findViewById(R.id.iv_happy).performClick();
        app.runUntil("mood sent", 10, () -> !app.backend.getFeedback("moodPanel").isEmpty());
        JSONObject mood = app.backend.getFeedback("moodPanel").get(0);
        assertEquals("happy", mood.getString("mood"));
        assertEquals("remote", mood.getString("screenId"));

        // Accepting the opt-in is sent, then the phone-number sheet replaces it.
        MoodPanelOptInDialog optIn = awaitSheet(MoodPanelOptInDialog.class);
        assertEquals(context.getString(R.string.mood_panel_happy_or_straight_header), text(optIn, R.id.mood_panel_opt_in_header));
        optIn.getView().findViewById(R.id.mood_panel_accept_button).performClick();
        PhoneNumberDialogFragment phone = awaitSheet(PhoneNumberDialogFragment.class);
        assertTrue(app.backend.getFeedback("surveyOptIn").get(0).getBoolean("optIn"));
        assertEquals(context.getString(R.string.mood_panel_phone_number_header), text(phone, R.id.mood_panel_phone_no_header));

        // An invalid number is refused with a message and not sent.
        EditText input = phone.getView().findViewById(R.id.mood_panel_enter_phone_number);
        input.setText("123");
        phone.getView().findViewById(R.id.mood_panel_text_me_later).performClick();
        app.run(Duration.ofMillis(500));
        assertEquals(context.getString(R.string.invalid_phone_number_text), ShadowToast.getTextOfLatestToast());
        assertTrue(app.backend.getFeedback("surveyPhoneNumber").isEmpty());

        // A valid one is sent in E.164 for the client's country (US) and the sheet closes.
        input.setText("(201) 555-0123");
        phone.getView().findViewById(R.id.mood_panel_text_me_later).performClick();
        app.runUntil("phone number sent and sheet closed", 10,
                () -> !app.backend.getFeedback("surveyPhoneNumber").isEmpty() && sheet(PhoneNumberDialogFragment.class) == null);
        assertEquals("+12015550123", app.backend.getFeedback("surveyPhoneNumber").get(0).getString("toPhoneNumber"));
        assertNull(sheet(MoodPanelOptInDialog.class));
    }

    private MoodSmileyDialogFragment openSmileys() throws Exception {
        assertEquals(1, app.backend.sendRemoteCommand("onOpenUrl",
                JSONObject.quote(app.backend.getBaseUrl() + "/?showMoodPanel=true&showSurvey=true&moodPanelOrigin=remote")));
        app.runUntil("OpenUrlActivity", 10, () -> app.top() instanceof OpenUrlActivity);
        awaitSheet(MoodPanelFragment.class).getView().findViewById(R.id.ll_scan_useful).performClick();
        return awaitSheet(MoodSmileyDialogFragment.class);
    }

    @Test
    public void sheetsClosedBeforeTheReplyOpenNothing() throws Exception {
        // A smiley, then the sheet closed at once: the mood is sent and no opt-in follows.
        MoodSmileyDialogFragment smileys = openSmileys();
        synchronized (app.backend) { // the reply waits until both taps are done
            smileys.getView().findViewById(R.id.iv_happy).performClick();
            smileys.getView().findViewById(R.id.iv_close).performClick();
        }
        app.runUntil("mood sent", 10, () -> !app.backend.getFeedback("moodPanel").isEmpty());
        app.run(Duration.ofMillis(500));
        assertNull(sheet(MoodPanelOptInDialog.class));
        assertTrue(app.top() instanceof OpenUrlActivity);

        // Accepting the opt-in, then closing it at once: no phone-number sheet follows.
        app.top().findViewById(R.id.web_view_back_button).performClick();
        app.runUntil("OpenUrlActivity closed", 10, () -> !(app.top() instanceof OpenUrlActivity));
        openSmileys().getView().findViewById(R.id.iv_happy).performClick();
        MoodPanelOptInDialog optIn = awaitSheet(MoodPanelOptInDialog.class);
        synchronized (app.backend) {
            optIn.getView().findViewById(R.id.mood_panel_accept_button).performClick();
            optIn.getView().findViewById(R.id.iv_close).performClick();
        }
        app.runUntil("opt-in sent", 10, () -> !app.backend.getFeedback("surveyOptIn").isEmpty());
        app.run(Duration.ofMillis(500));
        assertNull(sheet(PhoneNumberDialogFragment.class));
        assertTrue(app.top() instanceof OpenUrlActivity);
    }

    @Test
    public void progressBarStaysHiddenOnceThePageIsShown() throws Exception {
        assertEquals(1, app.backend.sendRemoteCommand("onOpenUrl", JSONObject.quote(app.backend.getBaseUrl() + "/")));
        app.runUntil("OpenUrlActivity", 10, () -> app.top() instanceof OpenUrlActivity);
        OpenUrlActivity page = (OpenUrlActivity) app.top();
        app.run(Duration.ofMillis(200));
        // The page in the hidden view reports it is ready; the view shown before is blanked.
        shadowOf(page.webView).performSuccessfulPageLoadClientCallbacks();
        shadowOf(page.altWebView).getWebChromeClient().onReceivedTitle(page.altWebView, "ready");
        app.run(Duration.ofMillis(300));
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.altWebView.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.web_view_progress_bar).getVisibility());
    }
}
