package com.garnolix.androidsdk.client;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.logging.CrashlyticsLog;

import java.util.List;

/**
 * Completes a connect attempt once the server answers the "init" request.
 */
class InitResponseCallback extends GarnoLixCallback<List<Object>>
{
	final SessionInitHandler handler;

	InitResponseCallback(SessionInitHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onResponse(List<Object> response)
	{
		// Locks the client so the state change and callback dispatch cannot interleave with
		// connect or disconnect.
		synchronized (handler.baseClient)
		{
			CrashlyticsLog.log("Response from server: " + response);
			handler.baseClient.server = handler.server;
			handler.baseClient.state = BaseClient.ConnectionState.CONNECTED;

			CrashlyticsLog.log("connected to: " + handler.server);
			CrashlyticsLog.log("ip address: " + handler.connectionInfo.ipAddress);

			if (handler.baseClient.pendingCallbacks != null)
			{
				for (GarnoLixCallback<Boolean> callback : handler.baseClient.pendingCallbacks)
					callback.onResponse(true);
			}

			handler.baseClient.pendingCallbacks = null;
		}
	}
}
