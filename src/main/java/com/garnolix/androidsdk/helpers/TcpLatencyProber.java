package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

/**
 * Probes TCP connect latency to one host by timing repeated connects on a low-priority worker
 * thread, then reports every sample once through listCallback.
 */
public class TcpLatencyProber implements ControllableTask {
  final private Context context;
  private final int timeoutMs;
  private final int durationMs;
  private final int minSamples;
  private final int maxSamples;
  private final int intervalMs;

  private final String host;
  private final GarnoLixCallback<List<Integer>> listCallback;
  private final GarnoLixCallback<Integer> singleCallback;

  /**
   * @param host "hostname" or "ip:port". if port is not listed, it will default to port 80
   */
  public TcpLatencyProber(
      Context context,
      String host,
      GarnoLixCallback<List<Integer>> listCallback,
      GarnoLixCallback<Integer> singleCallback,
      int durationMs,
      int minSamples,
      int maxSamples,
      int timeoutMs,
      int intervalMs) {
    this.context = context;
    this.host = host;
    this.listCallback = listCallback;
    this.singleCallback = singleCallback;
    this.durationMs = durationMs;
    this.minSamples = minSamples;
    this.maxSamples = maxSamples;
    this.timeoutMs = timeoutMs;
    this.intervalMs = intervalMs;
    // The worker itself opens a fresh socket for each sample, so this field is never connected.
    socket = new Socket();
    worker.setPriority(Thread.MIN_PRIORITY);
  }

  boolean started;
  boolean finished = false;
  List<Integer> samples = new LinkedList<>();

  private final SafeThread worker =
      new SafeThread() {
        @Override
        public void run() {
          try {
            String host = TcpLatencyProber.this.host;
            int port = 80;
            // The last colon splits off the port, so "example.org:443" gives port 443 and a host
            // without a colon keeps port 80.
            int i = host.lastIndexOf(":");
            if (i > -1) {
              port = Integer.parseInt(host.substring(i + 1));
              host = host.substring(0, i);
            }
            InetAddress address = InetAddress.getByName(host);
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            long startMs = SystemClock.uptimeMillis();
            // The loop stops at durationMs measured on the uptime clock or at maxSamples,
            // whichever comes first.
            while (SystemClock.uptimeMillis() - startMs < durationMs
                && TcpLatencyProber.this.samples.size() < TcpLatencyProber.this.maxSamples) {
              // After cancel, sampling goes on until minSamples samples exist, so the callback may
              // already hold the list while entries are still being added.
              if (finished) {
                if (samples.size() >= TcpLatencyProber.this.minSamples) {
                  break;
                }
              }
              // A failed or timed-out connect is stored as Integer.MAX_VALUE, so it counts toward
              // both minSamples and maxSamples.
              TcpLatencyProber.this.samples.add(measureConnectMs(socketAddress));
              Thread.sleep(intervalMs);
            }
          } catch (UnknownHostException e) {
            e.printStackTrace();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Reached on every exit path, including an unknown host, which reports an empty list.
          TcpLatencyProber.this.finish();
        }
      };

  /**
   * Synchronized so cancel and the worker together deliver the list at most once.
   */
  private synchronized void finish() {
    if (!TcpLatencyProber.this.finished) {
      TcpLatencyProber.this.finished = true;
      listCallback.onResponse(TcpLatencyProber.this.samples);
    }
  }

  private Socket socket;

  @SuppressLint("MissingPermission")
  private Socket createWifiSocket() throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ConnectivityManager connectivityManager = (ConnectivityManager)
          context.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network wifiNetwork = null;
      for (Network net : connectivityManager.getAllNetworks()) {
        // getNetworkCapabilities is API 21
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(net);
        NetworkInfo ni = connectivityManager.getNetworkInfo(net);
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && ni.isConnectedOrConnecting()) {
          wifiNetwork = net;
          break;
        }
      }
      if (wifiNetwork != null) {
        return wifiNetwork.getSocketFactory().createSocket();
      }
    }
    return new Socket();
  }

  private int measureConnectMs(InetSocketAddress address) {
    Socket socket = null;
    try {
      socket = createWifiSocket();
      socket.setTcpNoDelay(true);
      socket.setKeepAlive(false);
      socket.setTrafficClass(0x2E);
      socket.setSoTimeout(timeoutMs);
      long initMs = SystemClock.uptimeMillis();
      socket.connect(address, timeoutMs);
      // Only the connect is timed, so the value is handshake time in milliseconds, for example 42
      // for a 42 ms connect.
      return (int) (SystemClock.uptimeMillis() - initMs);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Marks a failed sample.
    return Integer.MAX_VALUE;
  }

  @Override
  public void cancel() {
    worker.interrupt();
    finish();
  }

  @Override
  public void start() {
    // started is never set, so this guard never fires, and a second start call fails inside
    // Thread.start instead.
    if (started) {
      throw new RuntimeException("Already started");
    }
    worker.start();
  }
}
