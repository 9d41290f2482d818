/*
 * Checks the configured TCP ports one at a time. probeNextPort asks the realtime client to open
 * the next port. TcpPortOpenCallback and TcpPortProbeListener put failed ports back on
 * pendingPorts and call probeNextPort again from a timer. A timer set to the configured maximum
 * time sets timedOut; after that, no port is put back and the next probe finishes the task. Each
 * distinct combination of port, open and communicated is reported once, tracked by reportedKeys.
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

public class TcpPortCheckTask extends ReportingTask {



	private final RealtimeClient client;
	private final ScanConfig config;

	public TcpPortCheckTask(Context context, RealtimeClient client,
			ScanConfig config) {

		super(context, client, "TCPPortCheckTask");
		this.client = client;
		this.config = config;

	}

	/**
	 * Shared with the callback and listener, which append failed ports. Ports are taken from the
	 * front, so a retried port goes behind the others.
	 */
	ArrayList<Integer> pendingPorts = new ArrayList<Integer>();
	boolean timedOut = false;
	Set<String> reportedKeys = new HashSet<String>();

	@Override
	protected void performWork() {


		if (isFinished()) return;

		if (config.getTcpPortsToCheck().size() == 0) {
			finish(true);
			return;
		}



		pendingPorts.addAll(config.getTcpPortsToCheck());

		Timer t = new Timer();
		t.schedule(new TimerTask() {   
			@Override
			public void run() {
				timedOut = true;
				// The timer has no other task, so its thread ends here.
				t.cancel();
			}
		}, this.config.getTcpPortCheckTaskMaxTimeMillis());

		probeNextPort();
		
	}
	
	protected void probeNextPort() {
		
		if (isFinished()) return;
		
		if (isCancelled()) {
			finish(false);
			return;
		}
		
		// Finishes successfully when the queue is empty or time is up, even if ports remain.
		if (pendingPorts.size() == 0 || timedOut) {
			finish(true);
			return;
		}
		
		int port = pendingPorts.remove(0);
		Logger.info("TCPPortCheckTask", "Requesting to open: " + port);
		getRealtimeClient().openTcpPortForTest(port, new TcpPortOpenCallback(this, port));
		
	}

	public class TcpPortResult {
		public final int port;
		public final boolean open;
		public final boolean communicated;
		
		TcpPortResult(int port, boolean open, boolean communicated) {
			this.port = port;
			this.open = open;
			this.communicated = communicated;
		}

	}




}
