package com.garnolix.speedtest;

import androidx.annotation.Keep;

/**
 * Receives the progress of a speed test: the whole test, or one of its phases.
 */
@Keep
public interface OnProgressHandler {

	/**
	 * Called as the full test progresses, with the latest ping, download and upload values.
	 */
	void onProgress(SpeedTest.State state, float progress, double ping, double download, double upload);

	/**
	 * Called as a download or upload phase progresses, with its current speed.
	 */
	void onProgress(SpeedTest.State state, float progress, double speed, SpeedTest.TestType type);
}
