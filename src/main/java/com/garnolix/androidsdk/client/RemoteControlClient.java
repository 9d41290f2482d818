package com.garnolix.androidsdk.client;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.GarnoLixRemoteControlHandler;
import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.session.protocol.RpcPacket;
import com.garnolix.androidsdk.storage.ClientIdStore;
import com.garnolix.androidsdk.tasks.TaskLauncher;
import com.garnolix.androidsdk.tasks2.UdpFloodTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for remote control sessions; forwards the server's commands to the handler and reports
 * the app's state back.
 */
public class RemoteControlClient extends BaseClient
{
	private GarnoLixRemoteControlHandler remoteControlHandler;
	private final Context context;

	private final BaseClient.DisconnectListener disconnectListener = new DisconnectListener()
	{
		@Override
		public void onDisconnected()
		{
			remoteControlHandler.onDisconnected();
		}
	};

	public RemoteControlClient(Context context, ClientIdStore clientIdStore, HttpApi httpApi, String apiKey, UUID clientId)
	{
		super(context, clientIdStore, httpApi, apiKey, clientId, "RemoteControlClient");
		this.context = context;
		addDisconnectListener(disconnectListener);
	}

	public void setHandler(GarnoLixRemoteControlHandler handler)
	{
		remoteControlHandler = handler;
	}

	/**
	 * The result goes to the remote control handler, which must be set before connect, and to the
	 * caller's callback when one is given.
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
					remoteControlHandler.onConnected();
				else
					remoteControlHandler.onConnectFailed();
				if (callback != null)
					callback.onResponse(success);
			}
		});
	}

	@Override
	protected void connectToServer(final ServerInfo server)
	{
		super.connectToServer(server);

		session.rpc.addHandler("remote-control-open-url", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onOpenUrl((String)args.get(0));
			}
		});

		session.rpc.addHandler("remote-control-open-camera", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onOpenCamera();
			}
		});

		session.rpc.addHandler("remote-control-speed-test", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onSpeedTest();
			}
		});

		session.rpc.addHandler("remote-control-open-proxy", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onOpenProxy();
			}
		});

		session.rpc.addHandler("remote-control-close-proxy", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onCloseProxy();
			}
		});

		session.rpc.addHandler("remote-control-share-pointer", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				// The position comes as two JSON numbers, x then y.
				float x = ((Number)args.get(0)).floatValue();
				float y = ((Number)args.get(1)).floatValue();
				remoteControlHandler.onSharePointer(x, y);
			}
		});

		session.rpc.addHandler("remote-control-share-pointer-end", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onSharePointerEnd();
			}
		});

		session.rpc.addHandler("remote-control-photo-received", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onPhotoReceived((String)args.get(0));
			}
		});

		session.rpc.addHandler("remote-control-analysis-fragment", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onAnalysisFragmentRequest((JSONObject)args.get(0));
			}
		});

		session.rpc.addHandler("remote-control-live-view", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onLiveView();
			}
		});

		session.rpc.addHandler("remote-control-close-image", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onCloseImage();
			}
		});

		session.rpc.addHandler("remote-control-close-live-view", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onCloseLiveView();
			}
		});

		session.rpc.addHandler("remote-control-start-scan", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onStartScan();
			}
		});

		session.rpc.addHandler("remote-control-get-features", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				// The handler answers through sendFeatures.
				remoteControlHandler.onFeaturesRequested();
			}
		});

		session.rpc.addHandler("remote-control-end-analysis", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onEndAnalysis();
			}
		});

		session.rpc.addHandler("remote-control-end-session", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				remoteControlHandler.onEndSession();
			}
		});

		session.rpc.addHandler("remote-control-is-app-locked", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				// Sent as a request; the reply carries one boolean.
				List<Object> result = new ArrayList<>();
				result.add(remoteControlHandler.isAppLocked());
				if (callback != null)
					callback.onResponse(result);
			}
		});

		session.rpc.addHandler("remote-control-is-app-minimized", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				List<Object> result = new ArrayList<>();
				result.add(remoteControlHandler.isAppMinimized());
				if (callback != null)
					callback.onResponse(result);
			}
		});

		session.rpc.addHandler("remote-control-get-running-tasks", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				// The names come back through sendTaskNames.
				new TaskLauncher().launch(RemoteControlClient.this, context);
			}
		});

		session.rpc.addHandler("remote-control-start-udp-flood", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				try
				{
					UdpFloodTask flood = UdpFloodTask.getInstance(context);
					flood.updateReporter(RemoteControlClient.this);
					flood.start(InetAddress.getByName((String) args.get(0)));
				}
				catch (UnknownHostException e)
				{
					e.printStackTrace();
				}
			}
		});

		session.rpc.addHandler("remote-control-get-udp-flood-rate", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				// The rate comes back through sendUdpFloodRate.
				UdpFloodTask flood = UdpFloodTask.getInstance(context);
				flood.updateReporter(RemoteControlClient.this);
				flood.reportRate(((Number) args.get(0)).longValue());
			}
		});

		session.rpc.addHandler("remote-control-stop-udp-flood", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				UdpFloodTask.getInstance(context).stop();
			}
		});

		session.rpc.addHandler("ping", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				session.rpc.sendEvent("pong", new ArrayList<>());
			}
		});
	}

	/**
	 * Events are dropped rather than queued while not connected.
	 */
	private void sendEvent(String name, Object arg)
	{
		// If disconnected, ignore this request
		if(!isConnected())
			return;

		List<Object> args = new ArrayList<>();
		if (arg != null)
			args.add(arg);
		session.rpc.sendEvent(name, args);
	}

	/**
	 * Called when the app goes to the background.
	 */
	public void notifyAppPaused()
	{
		sendEvent("remote-control-app-paused", null);
	}

	/**
	 * Called when the app comes back to the foreground.
	 */
	public void notifyAppResumed()
	{
		sendEvent("remote-control-app-resumed", null);
	}

	public void notifyClientPaused()
	{
		sendEvent("remote-control-client-paused", null);
	}

	public void notifyClientResumed()
	{
		sendEvent("remote-control-client-resumed", null);
	}

	public void notifyImageOpened()
	{
		sendEvent("remote-control-image-opened", null);
	}

	public void notifyImageClosed()
	{
		sendEvent("remote-control-image-closed", null);
	}

	/**
	 * The list goes out as one JSON array argument.
	 */
	public void sendFeatures(List<String> features)
	{
		sendEvent("remote-control-features", new JSONArray(features));
	}

	public void sendScreenOpened(JSONObject screenState)
	{
		sendEvent("remote-control-screen-opened", screenState);
	}

	public void sendTaskNames(JSONArray taskNames)
	{
		sendEvent("remote-control-task-names", taskNames);
	}

	public void sendUdpFloodRate(double mbps)
	{
		sendEvent("remote-control-udp-flood-rate", mbps);
	}
}
