package com.garnolix.networkanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test of a job: it does the host's part only. It starts the
 * stand-ins on loopback, creates the app as the manifest declares it (MainApplication, then the
 * launcher activity) on a phone whose Wi-Fi is on loopback, runs the main looper and prints each
 * screen the app shows. With -Dcommand=NAME (and -Dpayload=JSON) the backend stand-in sends that
 * remote-control command half-way through.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.wifiOnLoopback();
        String command = System.getProperty("command");
        if (command != null) {
            // Remote control needs an onboarded app: a user who entered referral code 1234, allowed
            // the location and accepts the EULA on the intro slide.
            new AppSettings(RuntimeEnvironment.getApplication()).setApiKey(app.backend.getSettings().getJSONObject("referralCodes").getString("1234"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        app.launchApp();
        if (command != null) {
            app.run(Duration.ofMillis(100));
            app.top().findViewById(com.garnolix.onenz.R.id.intro_button_next).performClick();
        }
        String shown = app.screen();
        System.out.print(shown);
        long seconds = Long.getLong("seconds", 20);
        for (int tick = 0; tick < seconds * 10; tick++) {
            if (command != null && tick == seconds * 5) {
                System.out.println("== remote command " + command);
                app.backend.sendRemoteCommand(command, System.getProperty("payload", "{}"));
            }
            app.run(Duration.ofMillis(100));
            String screen = app.screen();
            if (!screen.equals(shown)) System.out.print(shown = screen);
        }
        app.stop();
    }
}
