/*
 * Runs traceroutes to a list of hosts, repeats each a configured number of times, and caps how
 * many run at once. performWork fills pendingHosts and starts up to maxConcurrent runs. Each
 * runNextHost call takes one host and starts a prober, passing it any cached earlier result for
 * that host. The prober's callback caches the new result, stores the formatted output and pulls
 * the next host. finish is overridden to report every stored output first, so reporting happens on
 * every path that ends the task. activeProbes and pendingHosts are read and changed under the
 * task's lock.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.TracerouteProber;
import com.garnolix.androidsdk.helpers.TracerouteProber.Hop;
import com.garnolix.androidsdk.helpers.TracerouteProber.TraceResult;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class TracerouteTask extends ReportingLeafTask {
	
	private final com.garnolix.androidsdk.client.ScanConfig config;
	private final int repeatCount;
	private List<String> hosts;
	private final int maxConcurrent;
	private int activeProbes = 0;
	private Queue<String> pendingHosts = new LinkedList<String>();
	/**
	 * Holds the latest result per host, which is passed to the prober on the next run of the same
	 * host.
	 */
	private ConcurrentHashMap<String,TraceResult> resultCache;
	private List<Pair<String,String>> outputs;
	
    /**
     * Counts the entries named cpu followed by digits in the kernel CPU directory, so cpu0 through
     * cpu7 gives 8. Any exception, including the one raised when the listing is null, returns 1.
     */
    private int countCpuFiles() {
    	
    	class CpuFileFilter implements FileFilter {
    		@Override public boolean accept(File pathname) {
    			//Check if filename is "cpu", followed by one or more digits
    			if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
    				return true;
    			}
    			return false;
    		}
    	}


        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFileFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }
	
	@SuppressWarnings("deprecation")
	private int availableCpus() {
		// From API 17 onward the runtime's processor count is used; older releases count the CPU
		// directories instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Runtime.getRuntime().availableProcessors();
		}
		return countCpuFiles();
	}
	
	public TracerouteTask(Context context, RealtimeClient client, 
		ScanConfig config) { 

		super(context, client, "TracerouteTask");
		this.config = config;
		this.repeatCount = config.getTracerouteCount();
		this.hosts = config.getTracerouteList();

		// Concurrency is capped at twice the CPU count. For example, a configured 10 on a 4-CPU
		// device gives 8.
		this.maxConcurrent = Math.min(config.getTracerouteMaxConcurrent(),availableCpus()*2);
		
		this.resultCache = new ConcurrentHashMap<String,TraceResult>();
		this.outputs = new ArrayList<Pair<String,String>>();


	}
	
	private String formatResult(TraceResult result) {
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < result.hops.length; i++) {
			Hop hop = result.hops[i];
			if (hop == null) {
				// Uses the same layout as the network-map formatter. It stops at the first slot
				// past firstReplyHop and prints "*" for a missing hop or a missing RTT.
				if (i + 1 > result.firstReplyHop) break;
				output.append(i + 1);
				output.append(": *");
			} else {
				if (hop.ttl > result.firstReplyHop)break;
				output.append(hop.ttl);
				output.append(": ");
				output.append(hop.address);
				output.append("\t");
				if (hop.rttMs > -1) {
					output.append(hop.rttMs);
					output.append("ms");
				} else {
					output.append("*");
				}
			}
			
			if (i < result.hops.length - 1) {
				output.append("\n");
			}
		}
		Logger.info("Traceroute",output.toString());
		
		return output.toString();
		
	}
	
	private synchronized void runNextHost() {
		
		// An empty queue ends the task only when no trace is still running, so the last callback
		// to return is the one that finishes it.
		if (pendingHosts.isEmpty()) {
			if (activeProbes == 0)  finish(true);
			return;
		}
		// Incremented here and decremented in the callback under the same lock, so it counts the
		// traces in flight.
		activeProbes++;
		final String host = pendingHosts.remove();
		
		TraceResult preResult = null;
		
		try {
			preResult = resultCache.get(host);
		} catch (Exception e) {
		}
		
		TracerouteProber prober = new TracerouteProber(host, 
	     	config.getTracerouteTaskMaxHops(), 
	     	config.getTracerouteTaskTimeoutMillis(), 
	     	new GarnoLixCallback<TraceResult>() {

			@Override
			public void onResponse(TraceResult result) {

				try {
					resultCache.put(host,result);
				} catch (Exception e) {
					
				}

				synchronized(TracerouteTask.this) {
					activeProbes--;
					
					// A callback that arrives after the task has finished still updates the cache
					// and the counter, but adds no output.
					if (isFinished()) return;
					
					
					
					try {
						outputs.add(new Pair<String,String>(host, formatResult(result)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// On cancellation no further host is started. finish reports the outputs
					// gathered so far, including this one.
					if (isCancelled()) {
						finish(false);
						return;
					}
					
					runNextHost();
				} // sync
				
			} // on response
		}, preResult); // callback
		prober.startTrace();

	}
	
	@Override
	protected void finish(boolean success) {
		// Outputs are reported in the order the callbacks completed, which can differ from queue
		// order when several traces run at once.
		for (Pair<String,String> pair: outputs) {
			getRealtimeClient().reportTracerouteResult(pair.first, pair.second);
		}
		super.finish(success);
	}
	
	@Override
	protected void performWork() {
		
		if (isFinished()) return;

		// With a hostname set but an empty list, the queue stays empty and the check below
		// finishes the task instead.
		if (config.getHostname() == null && hosts.size() == 0) {
			finish(true);
			return;
		}
		
		for (int i = 0; i < this.repeatCount; i++) {
			for (String host: hosts) {
				pendingHosts.add(host);
			}
		}
		
		// A repeat count of zero or less also leaves the queue empty, and the start loop below
		// then runs no iterations.
		if (pendingHosts.isEmpty()) {
			finish(true);
		}
		
		// c is the smaller of the queue length and maxConcurrent. For example, 3 hosts with 2
		// repeats and a maxConcurrent of 4 starts 4 runs, and each callback starts one more until
		// the queue is empty.
		for (int i = 0, c = Math.min(pendingHosts.size(),maxConcurrent); i < c; i++) {
			runNextHost();
		}
		
		
	}

	
}
