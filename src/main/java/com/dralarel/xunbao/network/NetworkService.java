/*
 * A process-wide singleton: onInit must run before any frame arrives, because the reader
 * broadcasts through the stored application context. setupConnection connects on the worker thread
 * and starts one reader thread per socket; sendUpload and closeConnection queue their work on that
 * same worker. The volatile socket field is the shared state, where null means not connected, and
 * the UI, worker and reader threads all read or clear it.
 */
package com.dralarel.xunbao.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dralarel.xunbao.constants.Constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's socket connection to the backend's socket server. Through it the watch learns that
 * the app is online ("0000") or offline ("1111") and receives voice messages; what the server
 * sends is broadcast with ACTION, the flag in "com.maidou.msg" and the text in "com.maidou.conent".
 * Socket I/O runs on one background thread, so frames and the close keep the order of the calls.
 */
public class NetworkService {
	public static final int PORT = 8090;
	public static final String ACTION = "com.maidou.netservice";
	private static final int SERIAL_BYTES = 7;
	private static NetworkService instance;

	/**
	 * Daemon threads do not keep the process alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "NetworkService");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final ClientSendThread sender = new ClientSendThread();
	private Context context;
	private volatile Socket socket;

	public static synchronized NetworkService getInstance() {
		if (instance == null) {
			instance = new NetworkService();
		}
		return instance;
	}

	public void onInit(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Opens the connection; getIsConnected() tells the outcome as soon as this returns. */
	public void setupConnection() {
		// The old socket's close is queued before the connect, so on the single worker it always
		// runs first.
		closeConnection();
		try {
			// get() blocks the caller until the connect ends, after at most about 5000 ms, and
			// rethrows any failure wrapped in ExecutionException; socket then stays null.
			final Socket opened = worker.submit(new Callable<Socket>() {
				public Socket call() throws IOException {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(URI.create(Constants.getUrl()).getHost(), PORT), 5000);
					return s;
				}
			}).get();
			socket = opened;
			// Each connection gets its own reader, bound to that socket object rather than to the
			// field.
			Thread reader = new Thread(new Runnable() {
				public void run() {
					receive(opened);
				}
			}, "NetworkService-reader");
			reader.setDaemon(true);
			reader.start();
		} catch (Exception e) {
			Log.e("NetworkService", "连接服务器失败", e);
		}
	}

	public boolean getIsConnected() {
		return socket != null;
	}

	/** Type 1 sends content as a text frame, type 2 sends the file at path content. */
	public void sendUpload(final int type, final String serial, final String content) {
		// Reading the field once means the queued task writes to the socket that was current at
		// call time, even if it is replaced meanwhile; with no connection the call does nothing.
		final Socket s = socket;
		if (s != null) {
			worker.execute(new Runnable() {
				public void run() {
					sender.start(s, type, serial, content);
				}
			});
		}
	}

	public void closeConnection() {
		final Socket s = socket;
		// Cleared at once, so getIsConnected is false before the queued close has run.
		socket = null;
		if (s != null) {
			worker.execute(new Runnable() {
				public void run() {
					try {
						s.close();
					} catch (IOException e) {
						Log.e("NetworkService", "关闭连接失败", e);
					}
				}
			});
		}
	}

	/**
	 * Reads the server's frames until the connection ends: 40 24, the frame's length (2 bytes),
	 * the serial, a 2-byte flag, the text in UTF-8, ff ff 0d 0a.
	 */
	private void receive(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				// Skips bytes until 40 24 is found, so any bytes between frames are dropped.
				if (in.readUnsignedByte() != 0x40 || in.readUnsignedByte() != 0x24) {
					continue;
				}
				// The length counts the whole frame, so the 4 bytes already read are subtracted.
				// For example, length 0x0017 (23) leaves 19 bytes: 7 serial, 2 flag, 6 text and 4
				// trailer.
				byte[] frame = new byte[in.readUnsignedShort() - 4];
				in.readFully(frame);
				final Intent intent = new Intent(ACTION);
				// Each flag byte prints as two lower-case hex digits, so 0x11 0x11 becomes "1111".
				intent.putExtra("com.maidou.msg", String.format("%02x%02x",
						frame[SERIAL_BYTES], frame[SERIAL_BYTES + 1]));
				// The text runs from after the flag up to the 4 trailer bytes: 19 - 7 - 6 = 6
				// bytes in the example above.
				intent.putExtra("com.maidou.conent", new String(frame, SERIAL_BYTES + 2,
						frame.length - SERIAL_BYTES - 6, "UTF-8"));
				// The post moves the send onto the main thread, and posts run in the order the
				// frames arrived.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						context.sendBroadcast(intent);
					}
				});
			}
		} catch (IOException e) {
			// Only the reader of the current socket clears the field, so an older reader that ends
			// after a reconnect leaves the new connection in place.
			if (socket == s) {
				socket = null;
			}
		}
	}
}
