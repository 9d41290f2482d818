package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.onenz.R;
import com.garnolix.stubs.SpeedTestStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The intercept slide's "Speed test" opens SpeedTestDialog, whose SpeedTester runs against
 * the speed-test stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobTest {
    private static final Pattern MBPS = Pattern.compile("(-?\\d+\\.\\d\\d) Mbps");

    private AppDriver app;
    private View start;
    private TextView download;
    private TextView upload;

    @Before
    public void openDialog() throws Exception {
        app = new AppDriver();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A user who has entered the referral code and been given a username before
        AppSettings settings = new AppSettings(context);
        settings.setApiKey("loopback-key-1");
        settings.setHasAcceptedEula(true);
        settings.setUsername("Calm Otter");
        app.launchApp();
        app.runUntil("the intercept slide", 15, () -> app.slide() instanceof InterceptFragment && app.slide().getView() != null);

        app.slide().getView().findViewById(R.id.speed_test_button).performClick();
        app.run(Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(app.screen(), dialog != null && dialog.isShowing());
        start = dialog.findViewById(R.id.b_start_test);
        download = dialog.findViewById(R.id.tv_download_speed);
        upload = dialog.findViewById(R.id.tv_upload_speed);
        assertEquals(View.VISIBLE, start.getVisibility());
    }

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void startShowsPingThenLiveAndFinalMbps() {
        SpeedTestStandIn stand = app.backend.getSpeedTest();
        start.performClick();
        assertEquals(View.INVISIBLE, start.getVisibility());

        // The servers are pinged first; the Mbps values come after, while the test still runs
        app.runUntil("a download rate", 30, () -> mbps(download) > 0);
        assertTrue("pings answered before any rate: " + stand.getPings(), stand.getPings() >= 2);
        assertEquals(1, stand.getServerListRequests());
        assertEquals(View.INVISIBLE, start.getVisibility());

        app.runUntil("the end of the test", 60, () -> start.getVisibility() == View.VISIBLE);
        double down = mbps(download);
        double up = mbps(upload);
        assertTrue(app.screen(), down > 0 && up > 0);
        assertTrue(stand.getDownloadRequests() > 0 && stand.getUploadRequests() > 0);
        // The rates follow what the stand-in moved: the download phase lasts at least 11 s, the
        // upload phase at most 11 s
        double servedDownMbps = stand.getBytesDownloaded() * 8 / 1e6 / 11;
        assertTrue(down + " Mbps shown, " + servedDownMbps + " served", down < 3 * servedDownMbps && down > servedDownMbps / 10);
        double sentUpMbps = stand.getBytesUploaded() * 8 / 1e6 / 11;
        assertTrue(up + " Mbps shown, " + sentUpMbps + " received", up > sentUpMbps / 3 && up < 10 * sentUpMbps);
    }

    @Test
    public void serverListUnreachableEndsTheTestAndShowsStartAgain() throws Exception {
        String server = System.getProperty("garnolix.server");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("garnolix.server", "http://127.0.0.1:" + closedPort);
        try {
            start.performClick();
            app.run(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, start.getVisibility());
            // The tester retries the list each second until its 30 s are used up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            app.runUntil("the start button again", 10, () -> start.getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty("garnolix.server", server);
        }
        assertEquals("- Mbps", download.getText().toString());
        assertEquals(0, app.backend.getSpeedTest().getPings());
    }

    private static double mbps(TextView view) {
        Matcher matcher = MBPS.matcher(view.getText());
        return matcher.matches() ? Double.parseDouble(matcher.group(1)) : -1;
    }
}
