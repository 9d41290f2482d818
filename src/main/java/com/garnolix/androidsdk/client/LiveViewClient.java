package com.garnolix.androidsdk.client;

import android.content.Context;
import android.os.SystemClock;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.GarnoLixLiveViewHandler;
import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.session.protocol.RpcPacket;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.androidsdk.storage.ClientIdStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Client for live view sessions; forwards server events to the handler and disconnects when pings
 * stop.
 */
public class LiveViewClient extends BaseClient
{
	private GarnoLixLiveViewHandler liveViewHandler;
	/**
	 * Starting at the maximum keeps the idle check from firing before the first ping, since the
	 * difference is negative.
	 */
	private long lastPingTime = Long.MAX_VALUE;
	Timer idleTimer = null;

	/**
	 * Stops the idle timer so it cannot call disconnect after the session is gone.
	 */
	private final BaseClient.DisconnectListener disconnectListener = new DisconnectListener()
	{
		@Override
		public void onDisconnected()
		{
			if(idleTimer != null)
			{
				idleTimer.cancel();
				idleTimer = null;
			}

			liveViewHandler.onDisconnected();
		}
	};

	public LiveViewClient(Context context, ClientIdStore clientIdStore, HttpApi httpApi, String apiKey, UUID clientId)
	{
		super(context, clientIdStore, httpApi, apiKey, clientId, "LiveViewClient");
		addDisconnectListener(disconnectListener);
	}

	public void setLiveViewHandler(GarnoLixLiveViewHandler handler)
	{
		liveViewHandler = handler;
	}

	/**
	 * The caller's callback is never invoked; the result goes only to the live view handler, which
	 * must be set before connect.
	 */
	@Override
	public void connect(final GarnoLixCallback<Boolean> callback)
	{
		super.connect(new GarnoLixCallback<Boolean>()
		{
			@Override
			public void onResponse(Boolean success)
			{
				if (success)
					liveViewHandler.onConnected();
				else
					liveViewHandler.onConnectFailed();
			}
		});
	}

	@Override
	protected void connectToServer(final ServerInfo server)
	{
		// A new session starts without a ping; the idle check waits for the first one.
		lastPingTime = Long.MAX_VALUE;
		super.connectToServer(server);
		session.rpc.addHandler("live-view-room-token", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> params, GarnoLixCallback<List<Object>> callback)
			{
				// Expects the token first and the room id second, both as strings.
				String token = (String)params.get(0);
				String roomId = (String)params.get(1);
				liveViewHandler.onTokenReceived(token, roomId);
			}
		});

		session.rpc.addHandler("live-view-load-image", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				String path = (String)args.get(0);
				// The server sends a path; it is joined to the HTTP API's base address to form the
				// photo URL.
				String url = httpApi.getBaseUrl() + path;
				liveViewHandler.onOpenPhoto(url);
			}
		});

		session.rpc.addHandler("live-view-close-photo", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				liveViewHandler.onClosePhoto();
			}
		});

		session.rpc.addHandler("live-view-end-session", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				CrashlyticsLog.log("LiveViewClient end session disconnect() call");
				disconnect();
			}
		});

		session.rpc.addHandler("live-view-toggle-flash", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				liveViewHandler.onToggleFlash();
			}
		});

		session.rpc.addHandler("live-view-snapshot-clicked", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				liveViewHandler.onSnapshotTaken();
			}
		});

		session.rpc.addHandler("ping", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object> > callback)
			{
				// Uses uptime so the idle check does not change when the wall clock is adjusted.
				lastPingTime = SystemClock.uptimeMillis();
				session.rpc.sendEvent("pong", new ArrayList<>());
			}
		});

		// Start the idle timer to disconnect if no ping has been received
		if(idleTimer != null)
		{
			idleTimer.cancel();
			idleTimer = null;
		}

		idleTimer = new Timer();
		idleTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Checked every 5000 ms, so a session with no ping for more than 20000 ms is
				// closed within about 25 seconds.
				if(SystemClock.uptimeMillis() - lastPingTime > 20000L)
				{
					CrashlyticsLog.log("LiveViewClient idle disconnect() call");
					disconnect();
				}
			}
		}, 0, 5000);
	}

	/**
	 * Events are dropped rather than queued while not connected.
	 */
	public void initializeRoom()
	{
		// If disconnected, ignore this request
		if(!isConnected())
			return;

		List<Object> args = new ArrayList<>();
		session.rpc.sendEvent("live-view-initialize-room", args);
	}

	public void sendClientState(String state)
	{
		// If disconnected, ignore this request
		if(!isConnected())
			return;

		List<Object> args = new ArrayList<>();
		args.add(state);
		session.rpc.sendEvent("live-view-client-state", args);
	}


}
