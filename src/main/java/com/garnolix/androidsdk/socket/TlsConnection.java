package com.garnolix.androidsdk.socket;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garnolix.androidsdk.helpers.CrashHandler;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsConnection extends TcpConnection {
	private static KeyStore keyStore;
	private static TlsSocketFactory tlsFactory;
	private static Object lock = new Object();

	@SuppressLint("MissingPermission")
	public static Socket createBoundSocket(Context context) throws IOException {
		if (tlsFactory == null) {
			synchronized (lock) {
				if (keyStore == null) {
					try {
						keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						keyStore.load(null, null);
					} catch (Exception e) {
						CrashHandler.getInstance().reportException(e);
					}
				}
				if (tlsFactory == null) {
					try {
						tlsFactory = new TlsSocketFactory(keyStore);
					} catch (Exception e) {
						CrashHandler.getInstance().reportException(e);
					}
				}
			}
		}
		return tlsFactory.createSocket();
	}

	public TlsConnection(Context context, UUID connectionId, TcpConnectionListener listener, String addr, int port) {
		super(context, connectionId, listener, addr, port);
	}

	@Override
	public Socket createSocket() throws IOException {
		return createBoundSocket(getContext());
	}

	// Socket factory that checks server certificates against the platform's default trust store.
	private static class TlsSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TlsSocketFactory(KeyStore keyStore)
				throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			super(keyStore);
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}
}
