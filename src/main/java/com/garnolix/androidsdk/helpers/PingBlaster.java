/*
 * Measures latency by running the system ping command once per probe on a dedicated thread. start
 * launches that thread, which repeats runPing, posts each value to responseCallback and finally
 * posts the whole list to resultCallback through the shared handler. A lost or timed-out probe is
 * recorded as Integer.MAX_VALUE rather than skipped. cancel lets the loop stop only once minPings
 * values exist; before start it instead delivers an empty list directly.
 */
package com.garnolix.androidsdk.helpers;

import android.os.Handler;
import android.os.SystemClock;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PingBlaster implements ControllableTask
{
    private final String commandName;
    private final String host;
    private final GarnoLixCallback<List<Integer>> resultCallback;
    private final GarnoLixCallback<Integer> responseCallback;
    private final int maxDurationMs;
    private final int minPings;
    private final int maxPings;
    private final int pingTimeoutSeconds;
    private final int intervalMs;
    /**
     * started blocks a second start and tells cancel whether the thread will deliver the result
     * itself. cancelled is read only by the loop condition.
     */
    private boolean started = false;
    private boolean cancelled = false;

    private final Handler handler;

    public PingBlaster(String host, GarnoLixCallback<List<Integer>> resultCallback, GarnoLixCallback<Integer> responseCallback, int maxDurationMs, int minPings, int maxPings, int pingTimeoutSeconds, int intervalMs)
    {
        // A colon appears only in IPv6 literals, so those go to ping6, while names and IPv4
        // addresses use ping.
        this.commandName = host.contains(":") ? "ping6" : "ping";

        this.host = host;
        this.resultCallback = resultCallback;
        this.responseCallback = responseCallback;
        this.maxDurationMs = maxDurationMs;
        this.minPings = minPings;
        this.maxPings = maxPings;
        this.pingTimeoutSeconds = pingTimeoutSeconds;
        this.intervalMs = intervalMs;

        this.handler = GarnoLixCallback.getHandler();
    }

    private final SafeThread pingThread = new SafeThread()
    {
        @Override
        public void run()
        {
            long startTime = SystemClock.uptimeMillis();
            List<Integer> list = new ArrayList<>();
            // The loop ends when maxDurationMs has passed or maxPings values exist, and
            // cancellation ends it only after minPings values. For example, with minPings 3 and a
            // cancel after the first probe, two more probes run. One pass can take the ping
            // timeout plus intervalMs, so the total can exceed maxDurationMs by about one pass.
            while (SystemClock.uptimeMillis()-startTime < maxDurationMs && list.size() < maxPings && (!cancelled || list.size() < minPings))
            {
                int ping = runPing(commandName, host, pingTimeoutSeconds);
                list.add(ping);

                if (responseCallback != null)
                {
                    responseCallback.postResponse(handler, ping);
                }

                try
                {
                    // The pause also follows the last probe, before the condition is checked
                    // again.
                    Thread.sleep(intervalMs);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            Logger.error("PingBlaster", "Thread", "Break condition met");
            resultCallback.postResponse(handler, list);
        }
    };

    /**
     * Runs one ping with -c 1 and -W pingTimeoutSeconds and returns the round trip in whole
     * milliseconds. It returns Integer.MAX_VALUE for no reply, a timeout or a failure to start the
     * command.
     */
    private static int runPing(String commandName, String host, int pingTimeoutSeconds)
    {
        Process process = null;
        try
        {
            // Every character outside the allowed class is removed before the host is placed in
            // the command string.
            String hostSanitized = host.replaceAll("[^0-9a-zA-Z-_.]", "");
            String command = commandName + " -c 1 -W "+pingTimeoutSeconds+" " + hostSanitized;
            long timeBefore = SystemClock.uptimeMillis();
            process = Runtime.getRuntime().exec(command);

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = stdInput.readLine()) != null)
            {
                long timeNow = SystemClock.uptimeMillis();
                long timeElapsed = (timeNow - timeBefore);
                // This check runs only when a line of output arrives, so it cannot end a command
                // that stays silent.
                if(timeElapsed >= pingTimeoutSeconds * 1000.0)
                {
                    return Integer.MAX_VALUE;
                }

                if (line.contains("bytes from"))
                {
                    try
                    {
                        String timeIndicator = "time=";
                        int indexFirst = line.indexOf(timeIndicator);
                        if(indexFirst >= 0)
                        {
                            int indexNext = line.indexOf(" ", indexFirst);
                            if (indexNext >= 0)
                            {
                                // For a reply line ending in "time=12.7 ms", the text between
                                // "time=" and the next space is 12.7, and the cast truncates it to
                                // 12.
                                String s = line.substring(indexFirst + timeIndicator.length(), indexNext);
                                double d = Double.parseDouble(s);
                                return (int) d;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Fall back to the measured time
                    }
                    // Without a parsable time= field, the wall time since exec is used, and that
                    // includes process start-up.
                    return (int) timeElapsed;
                }

                if (line.contains("0 received"))
                {
                    return Integer.MAX_VALUE;
                }
            }

            try
            {
                // exitValue throws while the process is still running, so a live process is
                // destroyed here; finally destroys it again in any case.
                process.exitValue();
            }
            catch (IllegalThreadStateException e)
            {
                process.destroy();
            }

            // Output ended without a reply
            return Integer.MAX_VALUE;
        }
        catch (IOException e)
        {
            return Integer.MAX_VALUE;
        }
        finally
        {
            if(process != null)
            {
                try { process.destroy(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void cancel()
    {
        Logger.error("PingBlaster", "cancel()");
        // The flag does not interrupt a running probe; the thread sees it at its next loop check.
        cancelled = true;
        if (!started)
        {
            // Before start, the empty list goes to resultCallback synchronously on the caller's
            // thread, not through the handler.
            resultCallback.onResponse(new ArrayList<Integer>());
        }
    }

    @Override
    public void start()
    {
        // pingThread is a single thread object, so each instance can run only once.
        if (started)
        {
            throw new RuntimeException("PingBlaster already started");
        }
        Logger.error("PingBlaster", "start()");

        started = true;
        pingThread.start();
    }
}
