package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Sends 2944-byte UDP datagrams to port 19000 of the target as fast as the loop allows, recording
 * the achieved send rate in Mbps roughly every 200 ms.
 */
public class TimerCallback extends Thread {
    private InetAddress target;
    private Context context;

    private Pair<Long, Double> lastSample; //ms, mbps
    private final Lock lock;
    private volatile Boolean resetPending, paused;

    private boolean stopRequested = false;

    public TimerCallback(InetAddress target, Context context) {
        this.target = target;
        this.context = context;
        // Starts at -1 ms so getRate returns -1 until a first sample exists.
        lastSample = new Pair<>(-1L, 0.0);
        this.lock = new ReentrantLock();
        this.resetPending = true;
        this.paused = false;
    }

    public static int getCpuCount() {
        if (Build.VERSION.SDK_INT >= 17) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            try {
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return Pattern.matches("cpu[0-9]", f.getName());
                    }
                });
                // Counts only entries named cpu0 to cpu9. listFiles returning null ends up in the
                // catch, which gives 1.
                return files.length;
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    }

    private boolean isWifiConnected() {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info.isConnected();
    }

    public double getRate(long ms) {
        lock.lock();
        try {
            resetPending = true;
            // Returns a rate only when the latest sample's window started after ms, and -1
            // otherwise. Every call also requests a reset of the measurement window.
            if (ms >= lastSample.first) {
                return -1;
            }
            return lastSample.second;
        } finally {
            lock.unlock();
        }
    }
    public void setTarget(InetAddress target) {
        if (target == null) {
            return;
        }
        // Addresses are compared by their toString form.
        if (this.target == null || !target.toString().equals(this.target.toString())) {
            this.target = target;
        }
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
    }
    public void setStopped(boolean isStopped) {
        this.stopRequested = isStopped;
    }

    public void run() {
        final int port = 19000;

        final int packetSize = 2944; // bytes
        DatagramSocket requestSock = null;
        try {
            requestSock = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        byte[] data = new byte[packetSize];

        final long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();

        long volume = 0;
        while (!stopRequested) {
            // After a reset the loop waits 1300 ms before starting a new window.
            if (resetPending) {
                try {
                    Thread.sleep(1300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                now = System.currentTimeMillis();
                volume = 0;
                lock.lock();
                try {
                    resetPending = false;
                } finally {
                    lock.unlock();
                }
            }
            // While idle, the window keeps restarting so idle time does not lower the next rate.
            if (paused || target == null || !isWifiConnected()) {
                now = System.currentTimeMillis();
                volume = 0;
            } else {
                try {
                    requestSock.send(new DatagramPacket(data, 0, packetSize, target, port));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed send is not counted toward volume.
                    continue;
                }
                volume += data.length;
                final long elapsed = System.currentTimeMillis() - now;
                if (elapsed > 200) {
                    // Example: 100 packets of 2944 bytes is 294400 bytes. In 250 ms that is
                    // 1177600 B/s × 8 / 1e6 ≈ 9.42 Mbps.
                    double mbps = ((double)volume)/((double)elapsed/1000.0) * 8.0/1000.0/1000.0;
                    lock.lock();
                    try {
                        // The sample stores the window start time relative to when run() began.
                        lastSample = new Pair<>(now-start, mbps);
                    } finally {
                        lock.unlock();
                    }
                    now = System.currentTimeMillis();
                    volume = 0;
                }
            }
        }
        requestSock.close();
    }
}
