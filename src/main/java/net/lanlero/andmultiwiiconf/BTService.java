/*
 * Keeps one Bluetooth serial link to a board. A ConnectThread opens the socket away from the
 * caller's thread, then connected swaps in a ConnectedThread, which reads the stream, cuts it into
 * replies with nextReply and posts each reply to the Handler. Every state change and thread swap
 * runs under the service's monitor, and each worker thread checks under that monitor that it is
 * still the current one, so the outcome of an attempt already replaced by connect, start or stop
 * is ignored. A failed connect or a lost link posts a toast and falls back to STATE_WAITING
 * through start.
 */
package net.lanlero.andmultiwiiconf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth serial link (RFCOMM, Serial Port Profile) to the board. It reports its state to
 * the activity's Handler as MESSAGE_STATE_CHANGE (0 none, 1 waiting, 2 connecting, 3 connected),
 * failures as MESSAGE_TOAST, and each whole reply of the active version as one MESSAGE_READ.
 */
public class BTService {
	private static final String TAG = "AndMultiWiiConf.BTService";

	/**
	 * The Serial Port Profile service class UUID; the device must advertise it for the RFCOMM
	 * socket to find its channel.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BTService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(AndMultiWiiConf.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any link and waits for a connect. */
	public synchronized void start() {
		cancelThreads();
		setState(STATE_WAITING);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// The new thread's call to connected needs this monitor, so it cannot post STATE_CONNECTED
		// before this STATE_CONNECTING.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket) {
		// Cleared first so that cancelThreads does not close the socket that is now handed to the
		// ConnectedThread.
		mConnectThread = null;
		cancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Sends the bytes when connected; otherwise they are dropped. */
	public void write(byte[] out) {
		ConnectedThread link;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			// Only the reference is taken under the lock, so a blocking write never holds up state
			// changes; a link closed in the meantime just logs the write's IOException.
			link = mConnectedThread;
		}
		link.write(out);
	}

	private void failed(String message) {
		Message msg = mHandler.obtainMessage(AndMultiWiiConf.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(AndMultiWiiConf.TOAST, message);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		start();
	}

	/**
	 * Cuts whole replies from the bytes received so far: for 1.7 to 2.0 a frame of
	 * SERIAL_FRAME_SIZE[v] bytes that begins and ends with the request letter, for 2.1 an MSP
	 * reply ('$' 'M' '>' size id payload checksum) with a right checksum. Bytes that cannot start
	 * a reply are dropped; MSP error replies and bad checksums are dropped whole. Returns the next
	 * reply, or null when more bytes are needed.
	 */
	static byte[] nextReply(ByteArrayOutputStream pending, int version) {
		byte[] data = pending.toByteArray();
		int start = 0;
		byte[] reply = null;
		while (reply == null && start < data.length) {
			int left = data.length - start;
			if (version <= 3) {
				int size = MwcConstants.SERIAL_FRAME_SIZE[version];
				byte letter = (byte) (version == 0 ? 'A' : 'M');
				if (data[start] != letter) { start++; continue; }
				if (left < size) break;
				// A start letter without a matching last byte is taken as a stray byte, so the
				// search resumes one byte later.
				if (data[start + size - 1] != letter) { start++; continue; }
				reply = Arrays.copyOfRange(data, start, start + size);
				start += size;
			} else {
				// A prefix of one or two bytes that still matches '$' 'M' stays for the next call;
				// '!' marks an MSP error reply and is accepted here only so that it is skipped
				// whole below.
				if (data[start] != '$' || (left > 1 && data[start + 1] != 'M')
						|| (left > 2 && data[start + 2] != '>' && data[start + 2] != '!')) { start++; continue; }
				// Six is the shortest reply: three header bytes, size, id and checksum, as in $ M
				// > 0 id checksum.
				if (left < 6) break;
				int size = data[start + 3] & 0xff;
				if (left < size + 6) break;
				int checksum = 0;
				// The checksum XORs size, id and payload: for size 0 and id 0x64 it is 0 ^ 0x64 =
				// 0x64.
				for (int i = 3; i < size + 5; i++) checksum ^= data[start + i] & 0xff;
				if (data[start + 2] == '>' && checksum == (data[start + size + 5] & 0xff)) {
					reply = Arrays.copyOfRange(data, start, start + size + 6);
				} else {
					Log.e(TAG, "Dropped MSP reply " + DataTools.getHex(Arrays.copyOfRange(data, start, start + size + 6)));
				}
				start += size + 6;
			}
		}
		pending.reset();
		// Keeps the unread tail, such as half a reply, for the next call; skipped bytes are gone.
		// Each call yields at most one reply, so the reader calls again until it gets null.
		pending.write(data, start, data.length - start);
		return reply;
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			BluetoothSocket socket = null;
			try {
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "Socket create failed", e);
			}
			// Null if creation failed; run then fails on mSocket.connect and takes the failure
			// path.
			mSocket = socket;
		}

		@Override
		public void run() {
			try {
				mAdapter.cancelDiscovery();
				mSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "Connect failed", e);
				cancel();
				synchronized (BTService.this) {
					// A thread replaced by connect, start or stop was cancelled on purpose, so it
					// shows no toast.
					if (mConnectThread != this) return;
				}
				failed("Unable to connect device");
				return;
			}
			synchronized (BTService.this) {
				if (mConnectThread != this) return;
				// Still holding the monitor here, so no stop can come between the check and the
				// swap.
				connected(mSocket);
			}
		}

		void cancel() {
			try {
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Socket close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mIn;
		private final OutputStream mOut;
		private volatile boolean mCancelled = false;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "Socket streams not available", e);
			}
			mIn = in;
			mOut = out;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			try {
				int bytes;
				while ((bytes = mIn.read(buffer)) >= 0 && !mCancelled) {
					pending.write(buffer, 0, bytes);
					byte[] reply;
					// The version is read on every pass, so a version change applies to the bytes
					// that follow it.
					while ((reply = nextReply(pending, AndMultiWiiConf.getActiveVersion())) != null) {
						mHandler.obtainMessage(AndMultiWiiConf.MESSAGE_READ, reply.length, -1, reply).sendToTarget();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Link lost", e);
			}
			// cancel sets mCancelled before it closes the socket, so a read ended by cancel posts
			// no failure.
			if (!mCancelled) failed("Device connection was lost");
		}

		void write(byte[] out) {
			try {
				mOut.write(out);
				mOut.flush();
			} catch (IOException e) {
				Log.e(TAG, "Write failed", e);
			}
		}

		void cancel() {
			mCancelled = true;
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Socket close failed", e);
			}
		}
	}
}
