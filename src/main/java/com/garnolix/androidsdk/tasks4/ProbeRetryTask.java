/*
 * A timer task that resumes a TCP port check by calling probeNextPort on the task reached through
 * the probe listener's callback.
 */
package com.garnolix.androidsdk.tasks4;

import java.util.TimerTask;

class ProbeRetryTask extends TimerTask {

	final TcpPortProbeListener listener;
	
	ProbeRetryTask(TcpPortProbeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.callback.task.probeNextPort();
	}

}
