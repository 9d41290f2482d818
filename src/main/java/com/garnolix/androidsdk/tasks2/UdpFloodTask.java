package com.garnolix.androidsdk.tasks2;

import android.content.Context;

import com.garnolix.androidsdk.client.RemoteControlClient;
import com.garnolix.androidsdk.helpers.TimerCallback;

import java.net.InetAddress;

/**
 * The UDP flood that remote control starts and stops: one per process, sending through a
 * TimerCallback to the target the backend names. Its rate goes to the latest reporter.
 */
public class UdpFloodTask {
    private static UdpFloodTask instance;

    private final Context context;
    private RemoteControlClient reporter;
    private TimerCallback flooder;

    private UdpFloodTask(Context context) {
        this.context = context;
    }

    public static synchronized UdpFloodTask getInstance(Context context) {
        if (instance == null) {
            instance = new UdpFloodTask(context.getApplicationContext());
        }
        return instance;
    }

    public void updateReporter(RemoteControlClient reporter) {
        this.reporter = reporter;
    }

    public synchronized boolean isRunning() {
        return flooder != null && flooder.isAlive();
    }

    /**
     * A running flood is pointed at the new target instead of starting another one.
     */
    public synchronized void start(InetAddress target) {
        if (isRunning()) {
            flooder.setTarget(target);
            return;
        }
        flooder = new TimerCallback(target, context);
        flooder.start();
    }

    public synchronized void stop() {
        if (flooder != null) {
            flooder.setStopped(true);
            flooder = null;
        }
    }

    /**
     * Reports the rate of the latest sample whose window started after ms, or -1.
     */
    public synchronized void reportRate(long ms) {
        if (reporter != null) {
            reporter.sendUdpFloodRate(flooder != null ? flooder.getRate(ms) : -1);
        }
    }
}
