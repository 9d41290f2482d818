package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garnolix.networkanalyzer.fragments.AnalysisFragment;
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.SelfHelpFragment;
import com.garnolix.onenz.R;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network scan, from the intercept slide's "Scan" to the self-help page. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private AppDriver app;
    private Application context;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        context = RuntimeEnvironment.getApplication();
        // onboarding done: the key of referral code 1234, the EULA, a username and the client config
        app.onboarded("CalmOtter42");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void openInterceptSlide() {
        app.launchApp();
        app.runUntil("intercept slide", 20, () -> app.slide() instanceof InterceptFragment);
    }

    private void tapScanThenStart() {
        ((InterceptFragment) app.slide()).scanButton.performClick();
        app.runUntil("analysis intro", 10, () -> app.slide() instanceof AnalysisIntroFragment);
        ((AnalysisIntroFragment) app.slide()).nextButton.performClick();
        app.runUntil("location confirmation", 10, () -> dialog("PhoneLocationConfirmation") != null);
        dialog("PhoneLocationConfirmation").getDialog().findViewById(R.id.btn_phone_location_confirmed_yes).performClick();
    }

    private DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    @Test
    public void scanRunsTheAnalysisAndOpensTheSelfHelpPage() throws Exception {
        AppDriver.wifiOnLoopback();
        openInterceptSlide();
        tapScanThenStart();
        app.runUntil("analysis slide", 20, () -> app.slide() instanceof AnalysisFragment);
        app.runUntil("saving data", 60, () -> dialog("Dialog04SavingData") != null || app.slide() instanceof SelfHelpFragment);
        app.runUntil("self-help page", 30, () -> app.slide() instanceof SelfHelpFragment);
        String id = app.backend.getAnalysisIds().get(0);
        assertTrue(app.backend.getCommandsNamed("complete").size() > 0);
        // the served scan config gives each task it enables the time to end inside the scan's limit
        Set<String> started = new TreeSet<>();
        Set<String> done = new TreeSet<>();
        for (JSONObject command : app.backend.getCommands(id)) {
            JSONObject body = command.optJSONObject("body");
            if (body == null || !body.has("task-state-result-name")) continue;
            ("done".equals(body.getString("task-state-result-state")) ? done : started).add(body.getString("task-state-result-name"));
        }
        assertEquals(started, done);
        assertTrue(done.toString(), done.containsAll(Arrays.asList("WifiInformationTask", "SSDPTask", "NsdTask")));
        String url = shadowOf(((SelfHelpFragment) app.slide()).webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(app.backend.getBaseUrl()) && url.contains("analysisId=" + id));
    }

    @Test
    public void withoutWifiTheNoWifiDialogShowsAndNoAnalysisStarts() throws Exception {
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        openInterceptSlide();
        tapScanThenStart();
        app.runUntil("no Wi-Fi dialog", 10, () -> dialog("Dialog03NoWifi") != null);
        assertTrue(app.slide() instanceof AnalysisIntroFragment);
        assertEquals(0, app.backend.getAnalysisIds().size());
    }

    @Test
    public void withoutInternetANoInternetDialogShows() throws Exception {
        AppDriver.wifiOnLoopback();
        openInterceptSlide();
        // the backend goes away; its address stays on loopback, where nothing answers now
        app.backend.stop();
        System.setProperty("garnolix.server", "http://127.0.0.1:1");
        tapScanThenStart();
        // the health-check offer when the SDK's client config enables it, else the plain dialog
        app.runUntil("no-internet dialog", 20, () -> dialog("Dialog03NoInternetHealthCheckDialog") != null || dialog("Dialog03NoInternet") != null);
        assertTrue(app.slide() instanceof AnalysisIntroFragment);
        assertEquals(0, app.backend.getAnalysisIds().size());
    }
}
