/*
 * Checks the configured UDP ports one at a time. probeNextPort asks the realtime client to open
 * the next port. UdpPortOpenCallback and UdpPortProbeListener put failed ports back on
 * pendingPorts and call probeNextPort directly, with no delay. A timer sets timedOut after the
 * configured maximum time; from then on, failures are not put back and the next probe finishes the
 * task.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.tasks3.ReportingTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UdpPortCheckTask extends ReportingTask {



	private final RealtimeClient client;
	private final ScanConfig config;

	public UdpPortCheckTask(Context context, RealtimeClient client,
			ScanConfig config) {

		super(context, client, "UDPPortCheckTask");
		this.client = client;
		this.config = config;

	}

	ArrayList<Integer> pendingPorts = new ArrayList<Integer>();
	boolean timedOut = false;
	Set<String> reportedKeys = new HashSet<String>();

	@Override
	protected void performWork() {


		if (isFinished()) return;

		if (config.getUdpPortsToCheck().size() == 0) {
			finish(true);
			return;
		}



		pendingPorts.addAll(config.getUdpPortsToCheck());

		Timer t = new Timer();
		t.schedule(new TimerTask() {   
			@Override
			public void run() {
				timedOut = true;
			}
		}, this.config.getUdpPortCheckTaskMaxTimeMillis());

		probeNextPort();
		
	}
	
	protected void probeNextPort() {
		
		if (isFinished()) return;
		
		if (isCancelled()) {
			finish(false);
			return;
		}
		
		// Ends with success once the queue is empty or time has run out, even if ports are still
		// waiting.
		if (pendingPorts.size() == 0 || timedOut) {
			finish(true);
			return;
		}
		
		int port = pendingPorts.remove(0);
		Logger.info("UDPPortCheckTask", "Requesting to open: " + port);
		getRealtimeClient().openUdpPortForTest(port, new UdpPortOpenCallback(this, port));
		
	}

	public class UdpPortResult {
		public final int port;
		public final boolean open;

		UdpPortResult(int port, boolean open) {
			this.port = port;
			this.open = open;
		}

	}




}
