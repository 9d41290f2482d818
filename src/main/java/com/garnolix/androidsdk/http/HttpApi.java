package com.garnolix.androidsdk.http;

import android.os.Handler;

import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.androidsdk.helpers.Logger;

import d.a.a.p;
import d.a.a.u;

import java.util.List;

import org.json.JSONObject;

abstract class HttpApi {
	static class BatchErrorCallback implements p.a {
		final HttpApi httpApi;
		final Handler handler;
		final List batch;

		BatchErrorCallback(HttpApi httpApi, Handler handler, List batch) {
			this.httpApi = httpApi;
			this.handler = handler;
			this.batch = batch;
		}

		@Override
		public void a(u error) {
			Logger.error("GarnoLix:HttpApi", "analysisRequest error: " + error);
			httpApi.sending = false;
			handler.postDelayed(new RequeueBatchDelayedTask(this), 100L);
		}

		// Puts the failed batch back at the head of the queue and retries with half the batch size.
		class RequeueBatchDelayedTask extends SafeRunnable {
			final BatchErrorCallback callback;

			RequeueBatchDelayedTask(BatchErrorCallback callback) {
				this.callback = callback;
			}

			@Override
			public void execute() {
				synchronized (callback.httpApi) {
					for (int i = this.callback.batch.size() - 1; i >= 0; i--) {
						this.callback.httpApi.commandQueue.addFirst((Command) this.callback.batch.get(i));
					}
					this.callback.httpApi.batchSize = Math.max(1, this.callback.batch.size() / 2);
					this.callback.httpApi.processQueue();
				}
			}
		}
	}

	static class BatchSuccessCallback implements p.b_2<String> {
		final HttpApi httpApi;
		final List batch;
		final Handler handler;

		BatchSuccessCallback(HttpApi httpApi, List batch, Handler handler) {
			this.httpApi = httpApi;
			this.batch = batch;
			this.handler = handler;
		}

		@Override
		public void a(String s) {
			synchronized (httpApi) {
				if (s != null) {
					try {
						JSONObject json = new JSONObject(s);
						if (json.getBoolean("success")) {
							httpApi.batchSize = Math.max(httpApi.batchSize, batch.size() * 2);
							httpApi.sending = false;
							httpApi.processQueue();
							for (Object next : batch) {
								if (((Command) next).callback != null) {
									((Command) next).callback.onResponse(json);
								}
							}
						}
					} catch (Exception e) {
						// an unparsable response is dropped
					}
				} else {
					handler.postDelayed(new RequeueBatchTask(this), 100L);
				}
			}
		}

		// Puts the batch back at the head of the queue and retries with half the batch size.
		class RequeueBatchTask extends SafeRunnable {
			final BatchSuccessCallback callback;

			RequeueBatchTask(BatchSuccessCallback callback) {
				this.callback = callback;
			}

			@Override
			public void execute() {
				synchronized (callback.httpApi) {
					for (int i = this.callback.batch.size() - 1; i >= 0; i--) {
						this.callback.httpApi.commandQueue.addFirst((Command) this.callback.batch.get(i));
					}
					this.callback.httpApi.batchSize = Math.max(1, this.callback.batch.size() / 2);
					this.callback.httpApi.sending = false;
					this.callback.httpApi.processQueue();
				}
			}
		}
	}
}
