package com.garnolix.networkanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.garnolix.networkanalyzer.base.BaseIntroActivity;
import com.garnolix.stubs.BackendStandIn;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the host for the app under Robolectric, as the launcher and the tests need it: the
 * stand-ins on loopback, the activities the app starts, and its main looper run in steps of real
 * time so that its network threads can answer.
 */
public class AppDriver {
    public final BackendStandIn backend;
    public final List<Activity> activities = new ArrayList<>();
    /** Intents the app started for the system or other apps (browser, mail, permission prompt). */
    public final List<Intent> external = new ArrayList<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    public AppDriver() throws Exception {
        backend = BackendStandIn.start();
        // The system installs the manifest's content providers when it starts the app; Robolectric does not.
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Robolectric keeps one ProcessLifecycleOwner for all tests of a run: give each app the
        // zero activity counts of a new process, or it never sees itself come to the foreground.
        resetProcessLifecycle();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /** Creates an activity the way the system would for this intent, and puts it on top. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        controllers.put(activity, controller);
        activities.add(activity);
        return activity;
    }

    /**
     * Stores what onboarding leaves behind: the API key of referral code 1234, the accepted EULA,
     * the username and the backend's client config.
     */
    public AppSettings onboarded(String username) throws Exception {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.setApiKey(backend.getSettings().getJSONObject("referralCodes").getString("1234"));
        settings.setHasAcceptedEula(true);
        settings.setUsername(username);
        settings.setClientConfig(backend.getSettings().getJSONObject("clientConfig"));
        return settings;
    }

    /**
     * The phone's Wi-Fi on loopback, as WifiManager and ConnectivityManager report it: the lease,
     * address and gateway on 127.0.0.1 and Wi-Fi the active network; the location provider on.
     */
    public static WifiInfo wifiOnLoopback() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return wifi;
    }

    /** Opens the app from the launcher, as the manifest declares it. */
    public Activity launchApp() {
        return launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper for a while, then starts what the app asked to start. */
    public void run(Duration time) {
        try {
            Thread.sleep(time.toMillis());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                external.add(next);
                continue;
            }
            try {
                launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("not an activity of the app: " + next, e);
            }
        }
        // The system destroys what finished, so it leaves the app's activity stack.
        for (Activity activity : activities) {
            if (activity.isFinishing()) controllers.remove(activity).pause().stop().destroy();
        }
        activities.removeIf(Activity::isFinishing);
    }

    /** Runs until the condition holds, failing after the given number of seconds. */
    public void runUntil(String what, int seconds, BooleanSupplier condition) {
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.getAsBoolean()) return;
            run(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting for " + what + "; screen:\n" + screen());
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The slide MainActivity shows, or null. */
    public Fragment slide() {
        if (!(top() instanceof BaseIntroActivity)) return null;
        BaseIntroActivity intro = (BaseIntroActivity) top();
        int current = intro.getPager().getCurrentItem();
        return current < intro.getSlides().size() ? intro.getSlides().get(current) : null;
    }

    /** The screen as a person sees it: activity, slide, visible texts, and a dialog on top. */
    public String screen() {
        Activity top = top();
        if (top == null) return "(no activity)\n";
        StringBuilder screen = new StringBuilder("== " + top.getClass().getSimpleName());
        View shown = top.getWindow().getDecorView();
        Fragment slide = slide();
        if (slide != null && slide.getView() != null) {
            screen.append(" / slide ").append(slide.getClass().getSimpleName());
            shown = slide.getView();
        }
        screen.append('\n');
        texts(shown, screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            screen.append("  [dialog]\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        return screen.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public void stop() {
        backend.stop();
        if (RuntimeEnvironment.getApplication() instanceof LifecycleObserver) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) RuntimeEnvironment.getApplication());
        }
    }

    private static void resetProcessLifecycle() throws ReflectiveOperationException {
        Object owner = ProcessLifecycleOwner.get();
        for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) {
            java.lang.reflect.Field field = ProcessLifecycleOwner.class.getDeclaredField(counter);
            field.setAccessible(true);
            field.setInt(owner, 0);
        }
        for (String sent : new String[]{"mPauseSent", "mStopSent"}) {
            java.lang.reflect.Field field = ProcessLifecycleOwner.class.getDeclaredField(sent);
            field.setAccessible(true);
            field.setBoolean(owner, true);
        }
    }
}
