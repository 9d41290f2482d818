package com.garnolix.androidsdk.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.session.SessionManager;
import com.garnolix.androidsdk.session.protocol.ControlPacket;
import com.garnolix.androidsdk.socket.SocketConnectionManager;
import com.garnolix.androidsdk.helpers.ConnectionInfo;
import com.garnolix.androidsdk.helpers.CrashHandler;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.androidsdk.storage.ClientIdStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection lifecycle shared by the SDK clients: fetches a server list, opens one session, sends
 * the init properties and bridges tunnelled sockets between the session and local connections.
 */
public class BaseClient implements ControlPacket.ControlListener, SocketConnectionManager.ConnectionListener, SessionManager.DisconnectListener
{
	/**
	 * DISCONNECTED, then CONNECTING_SERVER_LIST while the server list request runs,
	 * CONNECTING_SESSION until the init reply arrives, then CONNECTED.
	 */
	enum ConnectionState
	{
		DISCONNECTED,
		CONNECTING_SERVER_LIST,
		CONNECTING_SESSION,
		CONNECTED
	}

	public interface DisconnectListener
	{
		void onDisconnected();
	}

	protected SessionManager session;
	private SocketConnectionManager transport;
	JSONObject properties = new JSONObject();
	protected final UUID clientId;
	protected final ClientIdStore clientIdStore;
	private final String apiKey;
	private final String clientType;
	private final Context context;
	protected HttpApi httpApi;
	private Set<DisconnectListener> disconnectListeners = new HashSet<>();
	ServerInfo server;
	/**
	 * Non-null only while a connect attempt is in flight; every caller that arrives during the
	 * attempt is queued here and answered once.
	 */
	Set<GarnoLixCallback<Boolean>> pendingCallbacks;
	ConnectionState state = ConnectionState.DISCONNECTED;

	/**
	 * Builds the property object sent with the "init" request; a JSON failure is logged and leaves
	 * the properties partly filled.
	 */
	public BaseClient(Context context, ClientIdStore clientIdStore, HttpApi httpApi, String apiKey, UUID clientId, String clientType)
	{
		this.context = context;
		this.clientIdStore = clientIdStore;
		this.apiKey = apiKey;
		this.clientId = clientId;
		this.clientType = clientType;
		this.httpApi = httpApi;

		transport = new SocketConnectionManager(context);
		transport.setListener(this);

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.setReporter(httpApi);
		crashHandler.setSessionId(clientId);

		String appVersion;
		try
		{
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// A missing package version only drops "appVersion"; the other properties are still
			// sent.
			appVersion = null;
		}

		try
		{
			CrashlyticsLog.log("putting apiKey");
			properties.put("apiKey", apiKey);

			CrashlyticsLog.log("putting SDK Version: " + GarnoLixApi.SDK_VERSION);
			properties.put("clientVersion", GarnoLixApi.SDK_VERSION);

			CrashlyticsLog.log("putting client type: " + clientType);
			properties.put("client", clientType);

			CrashlyticsLog.log("putting appId: " + context.getPackageName());
			properties.put("appId", context.getPackageName());

			properties.put("hasTLSProxy", true);

			if(appVersion != null)
			{
				CrashlyticsLog.log("putting appVersion: " + appVersion);
				properties.put("appVersion", appVersion);
			}

			String androidVersion = Build.VERSION.RELEASE;
			CrashlyticsLog.log("putting osVersion: " + androidVersion);
			properties.put("osVersion", androidVersion);

			JSONObject deviceJson = new JSONObject();
			deviceJson.put("brand", Build.BRAND);
			deviceJson.put("manufacturer", Build.MANUFACTURER);
			deviceJson.put("product", Build.PRODUCT);
			deviceJson.put("model", Build.MODEL);
			properties.put("deviceType", deviceJson);
			CrashlyticsLog.log("putting device details: " + deviceJson);

		}
		catch(JSONException e)
		{
			e.printStackTrace();
			CrashlyticsLog.log("Error putting values into properties");
			CrashlyticsLog.logException(e);
		}
	}

	/**
	 * Bytes read from a local socket are forwarded to the session, keyed by the same socket id.
	 */
	@Override
	public void onData(UUID socketId, byte[] bytes)
	{
		transport.send(socketId, bytes);
	}

	@Override
	public void onClosed(UUID socketId)
	{
		if(session != null)
			session.control.sendClose(socketId);
	}

	@Override
	public void onError(UUID socketId, Exception e)
	{
		CrashHandler.getInstance().reportException(e);
	}

	/**
	 * The session asks for a new local connection; the socket id ties later data and close events
	 * to it.
	 */
	@Override
	public void onConnect(UUID socketId, String host, int port, boolean isSecure)
	{
		transport.connect(socketId, host, port, isSecure);
	}

	@Override
	public void onMessage(UUID socketId, byte[] bytes)
	{
		if(session != null)
			session.control.sendData(socketId, bytes);
	}

	@Override
	public void onClose(UUID socketId)
	{
		transport.close(socketId);
	}

	/**
	 * Replaces any earlier value, so it must be called before connect for the value to reach the
	 * server in "init".
	 */
	public void putProperty(String name, boolean value)
	{
		try
		{
			if(properties.has(name))
				properties.remove(name);
			properties.put(name, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void addDisconnectListener(DisconnectListener listener)
	{
		disconnectListeners.add(listener);
	}

	/**
	 * Answers true at once when already connected, queues the callback when an attempt is running,
	 * otherwise starts a new attempt.
	 */
	public void connect(final GarnoLixCallback<Boolean> callback)
	{
		// Checking the state and creating the pending set happen under one lock, so two concurrent
		// callers cannot both start an attempt.
		synchronized (this)
		{
			if(session != null && state == ConnectionState.CONNECTED)
			{
				callback.onResponse(true);
				return;
			}

			if(state == ConnectionState.CONNECTING_SERVER_LIST || state == ConnectionState.CONNECTING_SESSION)
			{
				pendingCallbacks.add(callback);
				return;
			}

			state = ConnectionState.CONNECTING_SERVER_LIST;
			pendingCallbacks = new HashSet<>();
			pendingCallbacks.add(callback);
		}

		// Read before the network request so the logged address matches the moment the attempt
		// began.
		final ConnectionInfo connectionInfo = ConnectionInfo.get(context);

		httpApi.getServerList(new GarnoLixCallback<List<ServerInfo>>()
		{
			@Override
			public void onResponse(List<ServerInfo> list)
			{
				if(list == null)
				{
					Logger.error("Client", "Null server list");
					CrashlyticsLog.log("Null server list");

					// Dispatch any errors caused by the server list response and reset state
					synchronized (BaseClient.this)
					{
						// The set is taken and cleared before the callbacks run, so a callback
						// that calls connect again starts a fresh attempt.
						Set<GarnoLixCallback<Boolean>> callbacks = pendingCallbacks;
						state = ConnectionState.DISCONNECTED;
						pendingCallbacks = null;

						if (callbacks != null)
						{
							for (GarnoLixCallback<Boolean> callback : callbacks)
								callback.onResponse(false);
						}
					}

					return;
				}

				// Choose the first secure and insecure servers in the list
				ServerInfo secureServerInfo = null;
				ServerInfo insecureServerInfo = null;
				for (ServerInfo serverInfo : list)
				{
					if (serverInfo.isSecure)
					{
						if (secureServerInfo == null)
							secureServerInfo = serverInfo;
					}
					else
					{
						if (insecureServerInfo == null)
							insecureServerInfo = serverInfo;
					}
				}

				// Always prefer secure than insecure
				if (secureServerInfo != null)
				{
					Logger.error("GarnoLixApi", "Connecting to secure server", secureServerInfo.toString());
					CrashlyticsLog.log("secure server:" + secureServerInfo);
					CrashlyticsLog.log("ip address: " + connectionInfo.ipAddress);
					connectToServer(secureServerInfo);
				}
				else if (insecureServerInfo != null)
				{
					Logger.error("GarnoLixApi", "Connecting to insecure server", insecureServerInfo.toString());
					CrashlyticsLog.log("unsecure server:" + insecureServerInfo);
					CrashlyticsLog.log("ip address: " + connectionInfo.ipAddress);
					connectToServer(insecureServerInfo);
				}
				else
				{
					Logger.error("GarnoLixApi", "No servers...");
					CrashlyticsLog.log("ip address: " + connectionInfo.ipAddress);
					CrashlyticsLog.log("No servers...");

					// Did not find a server in the server list
					synchronized (BaseClient.this)
					{
						state = ConnectionState.DISCONNECTED;
						if(pendingCallbacks != null)
						{
							for (GarnoLixCallback<Boolean> callback : pendingCallbacks)
								callback.onResponse(false);
							pendingCallbacks = null;
						}
					}
				}
			}
		});
	}

	/**
	 * Subclasses register their RPC handlers after this returns, on the session created here.
	 */
	protected synchronized void connectToServer(final ServerInfo server)
	{
		final ConnectionInfo connectionInfo = ConnectionInfo.get(context);

		state = ConnectionState.CONNECTING_SESSION;
		// Connect and perform initialization
		session = new SessionManager(clientId, context);
		// listen for session disconnect
		session.addListener(this);
		// The init handler is added before session.connect starts the reader thread, so the
		// server's "connection-success" cannot arrive before it.
		session.rpc.addHandler("connection-success", new SessionInitHandler(this, server, connectionInfo));
		CrashlyticsLog.log("attempting to connect to: " + server);
		CrashlyticsLog.log("connect() clientId: " + clientId);
		session.connect(server);
	}

	@Override
	public void onDisconnected()
	{
		Logger.error("Client", "onDisconnected");
		CrashlyticsLog.log("disconnected from server");
		// Did not connect
		if(state == ConnectionState.CONNECTING_SESSION)
		{
			Set<GarnoLixCallback<Boolean>> callbacks = pendingCallbacks;
			if(callbacks != null)
			{
				state = ConnectionState.DISCONNECTED;

				for (GarnoLixCallback<Boolean> callback : callbacks)
					callback.onResponse(false);

				pendingCallbacks = null;
			}
		}

		state = ConnectionState.DISCONNECTED;
		this.server = null;
		// Iterates over a copy so a listener can remove itself during the callback.
		HashSet<DisconnectListener> listeners = new HashSet<>(disconnectListeners);
		for(DisconnectListener listener : listeners)
			listener.onDisconnected();
	}

	/**
	 * Ends an attempt or a session; for a live session the callbacks and listeners are reached
	 * through onDisconnected.
	 */
	public synchronized void disconnect()
	{
		server = null;

		switch(state)
		{
			case DISCONNECTED:
			{
				Set<GarnoLixCallback<Boolean>> callbacks = pendingCallbacks;
				if(callbacks != null)
				{
					for (GarnoLixCallback<Boolean> callback : callbacks)
						callback.onResponse(false);
				}

				return;
			}

			case CONNECTING_SERVER_LIST:
			{
				// A cancelled server list request never calls back, so the pending callbacks are
				// answered and the state is reset here directly.
				httpApi.cancelServerListRequest();

				// Cancel the http request and dispatch the disconnect immediately
				Set<GarnoLixCallback<Boolean>> callbacks = pendingCallbacks;
				state = ConnectionState.DISCONNECTED;
				pendingCallbacks = null;
				for (GarnoLixCallback<Boolean> callback : callbacks)
					callback.onResponse(false);
				return;
			}

			case CONNECTING_SESSION:
				session.close();
				return;

			case CONNECTED:
				session.close();
				return;
		}
	}

	public String getApiKey()
	{
		return apiKey;
	}

	/**
	 * Returns -1 when no session has ever been created.
	 */
	public int getBytesSent()
	{
		if(session != null)
			return session.getBytesSent();
		else
			return -1;
	}

	public int getBytesReceived()
	{
		if(session != null)
			return session.getBytesReceived();
		else
			return -1;
	}

	public boolean isConnected()
	{
		return (state == ConnectionState.CONNECTED);
	}

	public void removeDisconnectListener(DisconnectListener listener)
	{
		disconnectListeners.remove(listener);
	}
}
