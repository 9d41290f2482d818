package com.garnolix.androidsdk.socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.garnolix.androidsdk.SafeThread;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class TcpConnection {
	private boolean running = false;
	private final SafeThread readerThread;
	private boolean started = false;
	private final Queue<ByteBuffer> outgoing = new LinkedList<>();
	private final String host;
	private Socket socket;
	private final TcpConnectionListener listener;
	private final UUID uuid;
	private final int port;
	private boolean closed = false;
	private final Context context;
	private SafeThread writerThread = new SafeThread() {
		@Override
		public void run() {
			Exception e = null;
			try {
				DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (running) {
					synchronized (outgoing) {
						while (outgoing.isEmpty()) {
							outgoing.wait();
						}
						output.write(outgoing.remove().array());
						output.flush();
					}
				}
				return;
			} catch (InterruptedException e2) {
				e = e2;
				e.printStackTrace();
			} catch (IOException e3) {
				e = e3;
				e.printStackTrace();
			}
			listener.onError(TcpConnection.this, e);
		}
	};

	public TcpConnection(Context context, UUID uuid, TcpConnectionListener listener, String host, int port) {
		this.readerThread = new SafeThread() {
			@Override
			public void run() {
				try {
					socket = createSocket();
					socket.connect(new InetSocketAddress(host, port), 15000);
					writerThread.start();
					InputStream is = socket.getInputStream();
					DataInputStream das = new DataInputStream(is);
					while (running) {
						byte[] rbuffer = new byte[25600];
						int rn = das.read(rbuffer);
						if (rn < 0) {
							shutdown(true);
							return;
						}
						if (rn < 25600) { // need
							// to
							// trim
							// it
							byte[] shorter = new byte[rn];
							System.arraycopy(rbuffer, 0, shorter, 0, rn);
							rbuffer = shorter;
						}
						if (rbuffer.length > 0) {
							notifyData(rbuffer);
						}
					}
				} catch (IOException e) {
					if (running) {
						listener.onError(TcpConnection.this, e);
					}
					shutdown(true);
					return;
				}
				shutdown(false);
			}
		};
		this.uuid = uuid;
		this.listener = listener;
		this.host = host;
		this.port = port;
		this.running = true;
		this.context = context;
	}

	private void shutdown(boolean signalListener) {
		running = false;
		try {
			this.socket.close();
		} catch (IOException | NullPointerException e1) {
			e1.printStackTrace();
		}
		if (signalListener && !closed) {
			notifyClosed();
		}
		closed = true;
	}

	// On API 21+ the socket is created on the connected Wi-Fi network.
	@SuppressLint("MissingPermission")
	public static Socket createBoundSocket(Context context) throws IOException {
		Socket socket;
		if (Build.VERSION.SDK_INT >= 21) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network wiFiNetwork = null;
			Network[] allNetworks = cm.getAllNetworks();
			for (Network network : allNetworks) {
				NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
				NetworkInfo networkInfo = cm.getNetworkInfo(network);
				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && networkInfo.isConnectedOrConnecting()) {
					wiFiNetwork = network;
					break;
				}
			}
			socket = wiFiNetwork.getSocketFactory().createSocket();
		} else {
			socket = new Socket();
		}

		return socket;
	}

	public void disconnect() {
		shutdown(false);
	}

	public Context getContext() {
		return context;
	}

	public Socket createSocket() throws IOException {
		return createBoundSocket(getContext());
	}

	public UUID getUuid() {
		return uuid;
	}

	/**
	 * the connection is closed
	 */
	protected void notifyClosed() {
		listener.onClosed(this);
	}

	/**
	 * got some data
	 */
	protected void notifyData(byte[] rbuffer) {
		listener.onData(this, rbuffer);
	}

	public void send(byte[] bytes) {
		synchronized (outgoing) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			outgoing.add(buffer);
			outgoing.notify();
			if (!started) {
				started = true;
				readerThread.start();
			}
		}
	}

	public interface TcpConnectionListener {
		void onData(TcpConnection connection, byte[] data);

		void onClosed(TcpConnection connection);

		void onError(TcpConnection connection, Exception e);
	}

}
