package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.garnolix.androidsdk.AnalysisTasksTest;
import com.garnolix.networkanalyzer.fragments.AnalysisFragment;
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.MoodPanelFragment;
import com.garnolix.networkanalyzer.liveview.LiveViewIntroActivity;
import com.garnolix.onenz.R;
import com.garnolix.stubs.RealtimeStandIn;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backend's remote-control commands, sent from the stand-in to MainApplication's
 * GarnoLixRemoteControlHandler, open and close the app's screens; app pause and resume reach the
 * backend.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    private AppDriver app;
    private RealtimeStandIn realtime;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        realtime = app.backend.getRealtime();
        app.onboarded("Happy Otter");
        AppDriver.wifiOnLoopback();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AnalysisTasksTest.loopbackScanConfig(app.backend.getSettings().getJSONObject("scanConfig"));
        app.launchApp();
        app.runUntil("the intercept slide and the remote-control session", 20,
                () -> app.slide() instanceof InterceptFragment && realtime.getSession(realtime.getRemoteControlClientType()) != null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void send(String command, String payload) throws Exception {
        assertEquals(1, app.backend.sendRemoteCommand(command, payload));
    }

    private void awaitTop(Class<?> screen) {
        app.runUntil(screen.getSimpleName(), 10, () -> screen.isInstance(app.top()));
    }

    private void awaitMain() {
        app.runUntil("back on MainActivity", 10, () -> app.top() instanceof MainActivity && app.activities.size() == 1);
    }

    @Test
    public void startScanRunsTheAnalysisUntilEndAnalysis() throws Exception {
        send("onStartScan", "{}");
        app.runUntil("analysis started", 10, () -> !app.backend.getAnalysisIds().isEmpty());
        assertTrue(app.screen(), app.slide() instanceof AnalysisIntroFragment || app.slide() instanceof AnalysisFragment);
        assertTrue(((MainApplication) RuntimeEnvironment.getApplication()).isLocked());
        // While the scan holds the lock, other commands are dropped.
        send("onOpenCamera", "{}");
        app.run(Duration.ofMillis(500));
        assertTrue(app.top() instanceof MainActivity);
        send("onEndAnalysis", "{}");
        app.runUntil("analysis terminated", 10, () -> !app.backend.getCommandsNamed("analysis-terminated").isEmpty());
    }

    @Test
    public void openUrlShowsThePageWithTheMoodPanelUntilBack() throws Exception {
        send("onOpenUrl", JSONObject.quote(app.backend.getBaseUrl() + "/?showMoodPanel=true&moodPanelOrigin=remote"));
        awaitTop(OpenUrlActivity.class);
        app.runUntil("mood panel", 5, () -> sheet(MoodPanelFragment.class) != null);
        app.top().findViewById(R.id.web_view_back_button).performClick();
        awaitMain();
    }

    private <T extends Fragment> T sheet(Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    @Test
    public void analysisFragmentOpensItsScreen() throws Exception {
        // the payload is the fragment's scan config: loopback targets, multicast and the slow tasks off
        JSONObject config = new JSONObject().put("dnsLookupList", new JSONArray().put(new JSONObject().put("hostname", "localhost")));
        AnalysisTasksTest.loopbackScanConfig(config);
        for (String task : new String[]{"speedTestEnabled", "pingBlasterEnabled", "tracerouteEnabled", "arpDiscoveryEnabled", "httpDeviceDiscoveryEnabled", "localDevicePingBlasterEnabled", "dnsQueryEnabled"}) {
            config.put(task, false);
        }
        send("onAnalysisFragmentRequest", config.toString());
        awaitTop(AnalysisFragmentActivity.class);
        app.runUntil("the fragment's results", 15, () -> !app.backend.getCommandsNamed("complete").isEmpty());
        String id = app.backend.getAnalysisIds().get(0);
        assertTrue(app.backend.getAnalysis(id).getBoolean("isFragmentScan"));
        String results = app.backend.getCommands(id).toString();
        assertTrue(results, results.contains("\"dns-result\":\"127.0.0.1\"") && results.contains("wifi-information-result") && !results.contains("speed-test-result"));
        // the screen shows the full bar, releases the lock and closes itself
        assertEquals(100, ((ProgressBar) app.top().findViewById(R.id.analysis_progress_bar_step_1)).getProgress());
        assertFalse(((MainApplication) RuntimeEnvironment.getApplication()).isLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        awaitMain();
    }

    @Test
    public void photoReceivedShowsThePhotoWithThePointerUntilCloseImage() throws Exception {
        String photo = app.backend.addPhoto(jpeg());
        send("onPhotoReceived", JSONObject.quote(app.backend.getBaseUrl() + "/photos/" + photo));
        awaitTop(ViewPhotoActivity.class);
        ViewPhotoActivity viewer = (ViewPhotoActivity) app.top();
        app.runUntil("photo shown", 10, () -> ((android.widget.ImageView) viewer.findViewById(R.id.view_photo_image_view)).getDrawable() != null);
        send("onSharePointer", "[0.5, 0.5]");
        View pointer = viewer.findViewById(R.id.view_photo_pointer);
        app.runUntil("pointer shown", 5, () -> pointer.getVisibility() == View.VISIBLE);
        // Two moves that arrive before the main thread runs either land where one does.
        send("onSharePointer", "[0.5, 0.5]");
        app.run(Duration.ofMillis(500));
        float x = pointer.getX();
        send("onSharePointer", "[0.5, 0.5]");
        send("onSharePointer", "[0.5, 0.5]");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x, pointer.getX(), 1);
        send("onSharePointerEnd", "{}");
        app.runUntil("pointer hidden", 5, () -> pointer.getVisibility() == View.GONE);
        send("onCloseImage", "{}");
        awaitMain();
    }

    @Test
    public void photoReceivedWithoutMainActivityOpensNothing() throws Exception {
        Activity main = app.top();
        app.launch(PhotoSentActivity.class, new Intent(main, PhotoSentActivity.class));
        main.finish();
        app.run(Duration.ofMillis(100));
        send("onPhotoReceived", JSONObject.quote(app.backend.getBaseUrl() + "/photos/none"));
        app.run(Duration.ofMillis(500));
        assertFalse(app.top() instanceof ViewPhotoActivity);
    }

    @Test
    public void analysisFragmentWithoutItsConfigDoesNotCrash() {
        Activity screen = app.launch(AnalysisFragmentActivity.class, new Intent(app.top(), AnalysisFragmentActivity.class));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void destroyedMainActivityLeavesNoReceiverBehind() {
        MainActivity main = (MainActivity) app.top();
        main.openCameraFromRemote();
        shadowOf(Looper.getMainLooper()).idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        Object receiver = ReflectionHelpers.getField(main, "waitingForResultReceiver");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() == receiver));
    }

    private static byte[] jpeg() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    @Test
    public void openProxyOpensModemCheckAndCloseProxyReturns() throws Exception {
        send("onOpenProxy", "{}");
        awaitTop(ModemCheckActivity.class);
        assertFalse(((MainApplication) RuntimeEnvironment.getApplication()).isLocked());
        send("onCloseProxy", "{}");
        awaitMain();
    }

    @Test
    public void openCameraOpensTheCamera() throws Exception {
        send("onOpenCamera", "{}");
        awaitTop(CameraActivity.class);
    }

    @Test
    public void liveViewOpensAndCloseLiveViewReturns() throws Exception {
        send("onLiveView", "{}");
        awaitTop(LiveViewIntroActivity.class);
        send("onCloseLiveView", "{}");
        awaitMain();
    }

    @Test
    public void appPauseAndResumeAreReported() throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        Activity main = app.top();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        app.runUntil("pause reported", 5, () -> !realtime.getReceived(null, "remote-control-app-paused").isEmpty());
        // While the app is in the background, commands are dropped.
        send("onOpenCamera", "{}");
        app.run(Duration.ofMillis(500));
        assertTrue(app.top() instanceof MainActivity);
        assertTrue(realtime.getReceived(null, "remote-control-app-resumed").isEmpty());
        app.launchApp();
        app.runUntil("resume reported", 5, () -> !realtime.getReceived(null, "remote-control-app-resumed").isEmpty());
    }
}
