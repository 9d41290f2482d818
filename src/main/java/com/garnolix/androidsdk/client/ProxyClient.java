package com.garnolix.androidsdk.client;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.GarnoLixProxyHandler;
import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.session.protocol.RpcPacket;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.TcpHandshaker;
import com.garnolix.androidsdk.storage.ClientIdStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client that tests network endpoints on request from the server and reports those it can reach.
 */
public class ProxyClient extends BaseClient
{
	private GarnoLixProxyHandler proxyHandler;
	private Context context;

	private final DisconnectListener disconnectListener = new DisconnectListener()
	{
		@Override
		public void onDisconnected()
		{
			if (proxyHandler != null)
				proxyHandler.onDisconnected();
		}
	};

	public ProxyClient(Context context, ClientIdStore clientIdStore, HttpApi httpApi, String apiKey, UUID clientId)
	{
		super(context, clientIdStore, httpApi, apiKey, clientId, "ProxyClient");
		this.context = context;
		addDisconnectListener(disconnectListener);
	}

	/**
	 * Events are only sent for endpoints that answer within 5000 ms; failures are reported to
	 * nobody.
	 */
	private void testEndpoint(final String host, final int port, final boolean isSecure, final boolean isDefaultGateway)
	{
		Logger.info("ProxyClient", "TEST-ENDPOINT: " + host + " " + port + " " + isSecure);
		new TcpHandshaker(host, port, 5000, true, new TcpHandshaker.TcpResultListener()
		{
			@Override
			public void onComplete(boolean success, boolean handshakeSecure)
			{
				Logger.info("ProxyClient", "Endpoint test: " + success);
				if(success)
				{
					List<Object> list = new ArrayList<>();
					list.add(host);
					list.add(port);
					list.add(isSecure);

					// The event name tells the server whether the result came from the gateway
					// probe or a requested test.
					if(isDefaultGateway)
						session.rpc.sendEvent("default-gateway-available", list);
					else
						session.rpc.sendEvent("endpoint-available", list);
				}
			}
		});
	}

	/**
	 * Probes the Wi-Fi DHCP gateway on common HTTP and HTTPS ports: 80 and 8080 plain, 443 and
	 * 8443 secure.
	 */
	private void testDefaultGateway()
	{
		Logger.info("ProxyClient", "TEST-DEFAULT-GATEWAY");
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String ip = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);

		testEndpoint(ip, 80, false, true);
		testEndpoint(ip, 8080, false, true);
		testEndpoint(ip, 443, true, true);
		testEndpoint(ip, 8443, true, true);
	}


	@Override
	public void connect(final GarnoLixCallback<Boolean> connectCallback)
	{
		// Without a handler the attempt fails immediately and no connection is started.
		if (proxyHandler == null)
		{
			connectCallback.onResponse(false);
			return;
		}

		proxyHandler.onConnecting();
		super.connect(new GarnoLixCallback<Boolean>()
		{
			@Override
			public void onResponse(Boolean success)
			{
				if (success)
					proxyHandler.onConnected();
				else
					proxyHandler.onDisconnected();
				if(connectCallback != null)
					connectCallback.onResponse(success);
			}
		});
	}

	@Override
	protected void connectToServer(final ServerInfo server)
	{
		super.connectToServer(server);

		session.rpc.addHandler("test-endpoint", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				String host = (String)args.get(0);
				// Arguments are host, port and secure flag, in that order, with the port as an
				// Integer.
				int port = (Integer)args.get(1);
				boolean isSecure = (Boolean)args.get(2);
				testEndpoint(host, port, isSecure, false);
			}
		});

		session.rpc.addHandler("test-default-gateway", new RpcPacket.RpcHandler()
		{
			@Override
			public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
			{
				testDefaultGateway();
			}
		});
	}


	public void setProxyHandler(GarnoLixProxyHandler handler)
	{
		proxyHandler = handler;
	}
}
