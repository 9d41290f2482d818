/*
 * Sends UDP probe datagrams to one host and port and reports, per delay value, whether a matching
 * reply came back. Each datagram is JSON with a random UUID, a success flag and an optional delay.
 * The constructor sends every probe, then starts a Timer whose thread calls tick about once a
 * second. Each tick polls every pending non-blocking channel, reports a matching reply as success
 * and an overdue probe as failure, and drops it. Once nothing is pending or the tick limit passes,
 * complete closes the remaining channels and notifies the listener once; the pending list is
 * guarded by this object's monitor.
 */
package com.garnolix.androidsdk.helpers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpPingProber
{

  private final String host;
  private final int port;
  /**
   * complete fires on the first tick where ticks exceeds this, so at most 211 ticks run.
   */
  private final int maxTicks = 210;
  private ArrayList<PendingProbe> pending;
  private Timer timer;
  /**
   * Each delay gets this many probes, each with its own UUID and channel, so a delay can yield up
   * to three results.
   */
  private static int maxAttempts = 3;
  private final ProbeListener listener;

  private boolean finished = false;
  private int ticks = 0;

  public UdpPingProber(String host, int port, List<Integer> delays, ProbeListener listener) {
    this.host = host;
    this.port = port;
    pending = new ArrayList<>();
    this.listener = listener;
    // Probes go out on the constructor's thread before the timer exists, so the first tick always
    // sees the full pending list.
    sendProbes(delays);
    this.timer = new Timer();
    // First run comes 1000 ms after scheduling and then every 1000 ms, so ticks roughly counts
    // seconds since sending.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        tick();
      }
    }, 1000, 1000);
  }

  private void sendProbes(List<Integer> delays) {
    for (Integer delay : delays) {
      // Send multiple attempts for each
      for (int attempt = 0; attempt<maxAttempts; attempt++) {
        DatagramChannel channel = null;
        try {
          String uuid = UUID.randomUUID().toString();
          JSONObject json = new JSONObject();
          // A delay of zero or less is left out of the JSON.
          if (delay > 0) {
            json.put("delay", delay);
          }
          json.put("success", true);
          json.put("uuid", uuid);
          byte[] msg = json.toString().getBytes("UTF-8");
          // The host is resolved again for every attempt.
          InetAddress address = Inet4Address.getByName(host);
          InetSocketAddress socketAddr = new InetSocketAddress(address, port);
          channel = DatagramChannel.open();
          // Non-blocking mode makes read in tick return 0 at once when no reply has arrived;
          // connect restricts the channel to this host and port.
          channel.configureBlocking(false);
          channel.connect(socketAddr);

          ByteBuffer bb = ByteBuffer.allocate(msg.length);
          bb.clear();
          bb.put(msg);
          bb.flip();
          int writeBytes = channel.write(bb);
          // Only probes that actually wrote bytes are tracked; a failed send is dropped and its
          // channel closed below.
          if (writeBytes > 0) {
            PendingProbe probe = new PendingProbe();
            probe.channel = channel;
            probe.delay = delay;
            probe.uuid = uuid;
            synchronized (this) {
              pending.add(probe);
            }
            // The pending probe owns the channel from here on.
            channel = null;
          }
        } catch (SocketException e) {
          e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (JSONException e) {
          e.printStackTrace();
        } finally {
          // Runs unless ownership moved to a pending probe, so an exception or a zero-byte write
          // never leaks the channel.
          if (channel != null) {
            try {
              channel.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }

      }
    }
  }

  /**
   * Closes channels and cancels the timer without marking finished or calling onComplete; the list
   * itself is not cleared.
   */
  public void stop() {
    synchronized (this) {
      for (PendingProbe p : pending ){
        try {
          p.channel.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      timer.cancel();
    }
  }

  /**
   * Called from tick while the monitor is held; the finished flag makes onComplete fire at most
   * once even if complete runs again.
   */
  void complete() {
    synchronized (this) {
      for (PendingProbe p : pending ){
      try {
        p.channel.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!finished) {
      finished = true;
      listener.onComplete();
    }

    timer.cancel();
  }
  }

  void tick() {
    ticks++;
    synchronized (this) {
      Iterator<PendingProbe> piter = pending.iterator();
      while (piter.hasNext()) {
        try {
          PendingProbe p = piter.next();
          // A single datagram read fills at most 1500 bytes; a longer reply is cut to that size.
          ByteBuffer bb = ByteBuffer.allocate(1500);
          bb.clear();
          int readBytes = p.channel.read(bb);
          if (readBytes > 0) {
            bb.flip();
            byte[] data = new byte[readBytes];
            bb.get(data, 0, readBytes);
            // Decoded with the platform default charset.
            String response = new String(data);
            JSONObject respJson = new JSONObject(response);
            boolean success = respJson.getBoolean("success");
            String uuid = respJson.getString("uuid");
            if (!success || !uuid.equalsIgnoreCase(p.uuid)) {
              // Error is handled when no response shows up.
              continue;
            }
            p.channel.close();
            if (!finished) {
              listener.onProbeResult(p.delay, true);
            }
          } else {
            // A probe fails once ticks exceeds its delay plus 5: with delay 2, ticks 7 gives 2 < 2
            // (keep waiting) and ticks 8 gives 2 < 3 (fail).
            if (p.delay < (ticks - 5)) {
              if (!finished) {
                listener.onProbeResult(p.delay, false);
              }
              p.channel.close();
            } else {
              continue;
            }
          }
          // Reached only after a success or a timeout; a mismatched reply or an exception leaves
          // the probe for the next tick.
          piter.remove();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // With delays up to about 205 every probe can time out before the 211-tick cap ends the run.
      if (ticks > maxTicks || pending.size() == 0) {
        complete();
      }
    }
  }

  /**
   * Ties a sent datagram's channel to the delay and UUID that a reply must match.
   */
  class PendingProbe {
    DatagramChannel channel;
    int delay;
    String uuid;
  }


  /**
   * Both methods are called on the timer thread.
   */
  public interface ProbeListener {
    public void onProbeResult(int delay, boolean success);
    public void onComplete();
  }

}
