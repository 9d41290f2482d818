package com.garnolix.networkanalyzer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test of a job: it does the host's part only. It starts the
 * stand-ins on loopback, creates the app as the manifest declares it (MainApplication, then the
 * launcher activity), runs the main looper and prints each screen the app shows. With
 * -Dcommand=NAME (and -Dpayload=JSON) the backend stand-in sends that remote-control command
 * half-way through.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.launchApp();
        String shown = app.screen();
        System.out.print(shown);
        long seconds = Long.getLong("seconds", 20);
        String command = System.getProperty("command");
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
