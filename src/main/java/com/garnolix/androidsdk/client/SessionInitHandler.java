package com.garnolix.androidsdk.client;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.session.protocol.RpcPacket;
import com.garnolix.androidsdk.helpers.ConnectionInfo;
import com.garnolix.androidsdk.logging.CrashlyticsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs when the server sends "connection-success": routes socket control packets to the client,
 * then sends the client properties.
 */
class SessionInitHandler implements RpcPacket.RpcHandler
{
	final BaseClient baseClient;
	final ServerInfo server;
	final ConnectionInfo connectionInfo;

	SessionInitHandler(BaseClient baseClient, ServerInfo server, ConnectionInfo connectionInfo)
	{

		this.baseClient = baseClient;
		this.server = server;
		this.connectionInfo = connectionInfo;
	}

	@Override
	public void handle(List<Object> args, GarnoLixCallback<List<Object>> callback)
	{
		// The control listener is set before "init", so socket requests arriving right after the
		// reply are not lost.
		baseClient.session.control.setListener(baseClient);

		// Do not proceed until we have a response from the server
		List<Object> params = new ArrayList<>();
		params.add(baseClient.properties);
		CrashlyticsLog.log("Properties being sent up to server");
		baseClient.session.rpc.sendRequest("init", params, new InitResponseCallback(this));
	}
}
