package com.garnolix.speedtest;

import androidx.annotation.Keep;

/**
 * Receives the results of a speed test: the whole test, or one of its phases.
 */
@Keep
public interface OnCompleteHandler {

	/**
	 * Called when the full test (ping, download and upload) has completed.
	 */
	void onComplete(double ping, double download, double upload);

	/**
	 * Called when a download or upload phase has completed, with its final speed.
	 */
	void onComplete(double speed, SpeedTest.TestType type);
}
