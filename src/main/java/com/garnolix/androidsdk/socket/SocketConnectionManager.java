package com.garnolix.androidsdk.socket;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SocketConnectionManager implements TcpConnection.TcpConnectionListener {
	private final Map<UUID, TcpConnection> connections = new HashMap<>();
	private ConnectionListener listener;
	Context context;

	public SocketConnectionManager(Context context) {
		this.context = context;
	}

	@Override
	public void onData(TcpConnection connection, byte[] data) {
		if (listener != null) {
			listener.onMessage(connection.getUuid(), data);
		}
	}

	@Override
	public void onClosed(TcpConnection connection) {
		if (listener != null) {
			listener.onClosed(connection.getUuid());
		}
	}

	@Override
	public void onError(TcpConnection connection, Exception e) {
		if (listener != null) {
			listener.onError(connection.getUuid(), e);
		}
	}

	public void close(UUID connectionId) {
		if (connections.containsKey(connectionId)) {
			connections.get(connectionId).disconnect();
			connections.remove(connectionId);
		}
	}

	public void connect(UUID connectionId, String addr, int port, boolean isSecure) {
		TcpConnection connection = isSecure ? new TlsConnection(context, connectionId, this, addr, port) : new TcpConnection(context, connectionId, this, addr, port);
		connections.put(connectionId, connection);
	}

	public void send(UUID connectionId, byte[] bytes) {
		if (connections.containsKey(connectionId)) {
			connections.get(connectionId).send(bytes);
		}
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public interface ConnectionListener {
		void onMessage(UUID uuid, byte[] data);

		void onError(UUID connectionId, Exception e);

		void onClosed(UUID uuid);
	}
}
