package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.widget.TextView;

import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.onenz.R;
import com.garnolix.stubs.RealtimeStandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The modem check. The intercept slide's "Modem check" (or the agent's open-proxy command)
 * opens ModemCheckActivity, whose ProxyClient connects to the realtime stand-in, reports the
 * endpoints it reaches and relays the agent's tunnel to a TCP target on loopback; cancel and start
 * over end it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModemCheckTest {
    private AppDriver app;
    private RealtimeStandIn realtime;
    private WifiInfo wifi;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        realtime = app.backend.getRealtime();
        app.onboarded("Happy Otter");
        wifi = AppDriver.wifiOnLoopback();
        app.launchApp();
        app.runUntil("the intercept slide", 20, () -> app.slide() instanceof InterceptFragment);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private ModemCheckActivity openModemCheck() {
        ((InterceptFragment) app.slide()).modemCheckButton.performClick();
        app.runUntil("ModemCheckActivity", 10, () -> app.top() instanceof ModemCheckActivity);
        return (ModemCheckActivity) app.top();
    }

    private static String status(ModemCheckActivity screen) {
        return ((TextView) screen.findViewById(R.id.modem_check_status)).getText().toString();
    }

    @Test
    public void modemCheckConnectsTheProxyRelaysTheAgentAndEndsWithCancelAndStartOver() throws Exception {
        ModemCheckActivity screen = openModemCheck();
        app.runUntil("connected", 10, () -> status(screen).equals(screen.getString(R.string.modem_status_connected)));
        // The stand-in asked the phone to test its own HTTP endpoint; the phone reached it.
        assertNotNull(realtime.awaitReceived("ProxyClient", "endpoint-available", 5000));

        // The agent's tunnel reaches a TCP service on the phone's network through the phone.
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int tunnelPort = realtime.openTunnel("127.0.0.1", target.getLocalPort(), false);
            try (Socket agent = new Socket("127.0.0.1", tunnelPort)) {
                agent.setSoTimeout(5000);
                target.setSoTimeout(5000);
                agent.getOutputStream().write("modem?".getBytes(StandardCharsets.UTF_8));
                try (Socket modem = target.accept()) {
                    assertEquals("modem?", read(modem.getInputStream(), 6));
                    OutputStream reply = modem.getOutputStream();
                    reply.write("ok".getBytes(StandardCharsets.UTF_8));
                    reply.flush();
                    assertEquals("ok", read(agent.getInputStream(), 2));
                }
            }
        }

        screen.findViewById(R.id.modem_check_cancel_connection_button).performClick();
        app.runUntil("done view", 10, () -> screen.findViewById(R.id.modem_check_done_linearlayout).getVisibility() == View.VISIBLE);
        app.runUntil("proxy session closed", 10, () -> realtime.getSession("ProxyClient") == null);
        app.runUntil("finished state sent", 5, () -> app.backend.getReceived("/user-app-state").stream().anyMatch(r -> r.bodyText().contains("modem-check-finished")));
        screen.findViewById(R.id.start_over_button).performClick();
        app.runUntil("back on MainActivity", 10, () -> app.top() instanceof MainActivity);
    }

    private static String read(InputStream in, int count) throws Exception {
        byte[] bytes = new byte[count];
        int read = 0;
        while (read < count) {
            int n = in.read(bytes, read, count - read);
            if (n < 0) break;
            read += n;
        }
        return new String(bytes, 0, read, StandardCharsets.UTF_8);
    }

    @Test
    public void cancelSoonAfterAnUnexpectedDisconnectStaysDisconnected() throws Exception {
        ModemCheckActivity screen = openModemCheck();
        app.runUntil("connected", 10, () -> status(screen).equals(screen.getString(R.string.modem_status_connected)));
        realtime.getSession("ProxyClient").close();
        app.runUntil("the reconnect pending", 5, () -> screen.findViewById(R.id.modem_connected_animation).getVisibility() == View.GONE);
        screen.findViewById(R.id.modem_check_cancel_connection_button).performClick();
        app.run(Duration.ofSeconds(3));
        assertNull(realtime.getSession("ProxyClient"));
    }

    @Test
    public void wifiReturningAfterCancelDoesNotReconnect() throws Exception {
        ModemCheckActivity screen = openModemCheck();
        app.runUntil("connected", 10, () -> status(screen).equals(screen.getString(R.string.modem_status_connected)));
        screen.findViewById(R.id.modem_check_cancel_connection_button).performClick();
        app.runUntil("proxy session closed", 10, () -> realtime.getSession("ProxyClient") == null);
        ConnectivityManager cm = screen.getSystemService(ConnectivityManager.class);
        NetworkInfo wifiNetwork = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run(Duration.ofMillis(200));
        shadowOf(cm).setActiveNetworkInfo(wifiNetwork);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run(Duration.ofSeconds(2));
        assertNull(realtime.getSession("ProxyClient"));
    }

    @Test
    public void withoutWifiTheModemCheckDoesNotOpen() {
        shadowOf(wifi).setInetAddress(null);
        ((InterceptFragment) app.slide()).modemCheckButton.performClick();
        app.run(java.time.Duration.ofMillis(500));
        assertTrue(app.top() instanceof MainActivity);
        assertTrue(app.screen(), app.screen().contains(app.top().getString(R.string.no_wifi_dialog_title)));
        assertEquals(null, realtime.getSession("ProxyClient"));
    }
}
