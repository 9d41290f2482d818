package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.onenz.R;

import java.time.Duration;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Without internet, the scan offers the health check, which runs the offline checks on the
 * Wi-Fi network and then shows its complete screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckTest {
    private AppDriver app;
    private Application context;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        context = RuntimeEnvironment.getApplication();
        app.onboarded("Happy Otter");
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The phone is on mobile data only: the scan finds no Wi-Fi route to the internet.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    @Test
    public void noInternetOffersTheHealthCheckWhichRunsToItsCompleteScreen() throws Exception {
        // The Wi-Fi lease is on loopback, so the offline checks stay there.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        app.launchApp();
        app.runUntil("intercept slide", 20, () -> app.slide() instanceof InterceptFragment);
        ((InterceptFragment) app.slide()).scanButton.performClick();
        app.runUntil("analysis intro", 10, () -> app.slide() instanceof AnalysisIntroFragment);
        ((AnalysisIntroFragment) app.slide()).nextButton.performClick();
        app.runUntil("location confirmation", 10, () -> dialog("PhoneLocationConfirmation") != null);
        dialog("PhoneLocationConfirmation").getDialog().findViewById(R.id.btn_phone_location_confirmed_yes).performClick();
        app.runUntil("no-internet health-check dialog", 20, () -> dialog("Dialog03NoInternetHealthCheckDialog") != null);
        ((androidx.appcompat.app.AlertDialog) dialog("Dialog03NoInternetHealthCheckDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.runUntil("health check", 10, () -> app.top() instanceof HealthCheckActivity);
        app.runUntil("health check complete", 90, () -> app.top() instanceof HealthCheckCompleteActivity);
        assertTrue(app.screen(), app.backend.getCommandsNamed("complete").size() > 0);
        app.top().findViewById(R.id.start_over_button).performClick();
        app.runUntil("back on MainActivity", 5, () -> app.top() instanceof MainActivity);
    }

    @Test
    public void savingWhileStoppedStartsItsTimeoutThen() {
        HealthCheckActivity check = app.launch(HealthCheckActivity.class, new Intent(context, HealthCheckActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Saving starts while the screen is in the background; back in front, its timeout has not run out.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(check);
        instrumentation.callActivityOnStop(check);
        check.healthCheckCallback.onResponse(1);
        instrumentation.callActivityOnRestart(check);
        instrumentation.callActivityOnStart(check);
        instrumentation.callActivityOnResume(check);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(check.getSupportFragmentManager().findFragmentByTag("SavingProblemsDialog"));
    }

    @Test
    public void theSavingTimeoutEndsWithTheScreen() throws Exception {
        HealthCheckActivity check = app.launch(HealthCheckActivity.class, new Intent(context, HealthCheckActivity.class));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        check.healthCheckCallback.onResponse(1);
        // The saving timeout's thread ends when the screen does.
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        check.finish();
        app.run(Duration.ofMillis(100));
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void withoutWifiTheHealthCheckCannotStart() {
        HealthCheckActivity check = app.launch(HealthCheckActivity.class, new Intent(context, HealthCheckActivity.class));
        app.run(java.time.Duration.ofMillis(200));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.self_help_unable_to_start_message), shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(java.time.Duration.ofMillis(100));
        assertTrue(check.isFinishing());
        assertEquals(0, app.backend.getCommandsNamed("complete").size());
    }
}
