package com.garnolix.androidsdk.tasks4;

import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.TcpHandshaker.TcpResultListener;

import java.util.Timer;

/**
 * Reports a handshake result once per distinct outcome and queues the port again when nothing was
 * communicated.
 */
class TcpPortProbeListener implements TcpResultListener {

	final TcpPortOpenCallback callback;
	
	TcpPortProbeListener(TcpPortOpenCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onComplete(boolean open, boolean communicated) {

		synchronized(callback.task) {
			String key = callback.port + " " + open + " " + communicated;
			if (!callback.task.reportedKeys.contains(key)) {
				callback.task.getRealtimeClient().reportTcpPortCheck(callback.task.new TcpPortResult(callback.port, open, communicated));
				callback.task.reportedKeys.add(key);
			}
		}

		int retryDelay = 0;

		if (!communicated && !callback.task.timedOut) {

			Logger.info("TCPPortCheckTask", "Failed to communicate to port: " + callback.port + " retrying in 5 seconds");

			callback.task.pendingPorts.add(callback.port);

			// it didnt work anyways, so wait 5 seconds and then have a shot at queing the next thing in the list
			retryDelay = 5000;
		} else {
			Logger.info("TCPPortCheckTask", "Success on port: " + callback.port);
		}

		final Timer t = new Timer();
		// Success continues at once (delay 0); failure continues after 5 seconds. The timer is
		// cancelled by its one task, so its thread ends.
		t.schedule(new ProbeRetryTask(this) {
			@Override
			public void run() {
				t.cancel();
				super.run();
			}
		}, retryDelay);

	}

}
