/*
 * A timer task that resumes a TCP port check by calling probeNextPort on the task reached through
 * the open callback it holds.
 */
package com.garnolix.androidsdk.tasks4;

import java.util.TimerTask;

class OpenRetryTask extends TimerTask {

	final TcpPortOpenCallback callback;
	
	OpenRetryTask(TcpPortOpenCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		callback.task.probeNextPort();
	}

}
