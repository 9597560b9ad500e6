/*
 * Keeps at most one serial Bluetooth link and reports on it only through the Handler. start() runs
 * two accept threads, one for a secure and one for an insecure service record, and sets
 * STATE_LISTEN. connect() runs a ConnectThread and sets STATE_CONNECTING. Whichever side gets a
 * socket calls connected(), which cancels the other threads, starts a ConnectedThread and sets
 * STATE_CONNECTED. A failed attempt or a broken link sends a toast and calls start() again, so the
 * service goes back to listening. The thread fields and mState are changed under the service's own
 * lock.
 */
package at.fhj.ways4all.navcom.common.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import at.fhj.ways4all.navcom.common.IConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Keeps one Bluetooth link to a serial device such as the RFID reader: it listens for an incoming
 * link, or connects to a chosen device, and hands every read to the handler. Messages sent:
 * MESSAGE_STATE_CHANGE (arg1 = state), MESSAGE_READ (obj = the bytes read, exactly as many as were
 * read), MESSAGE_DEVICE_NAME (Bundle "device_name") and MESSAGE_TOAST (Bundle "toast").
 */
public class BluetoothService implements IConstants {

	private static final String TAG = "BluetoothService";
	private static final boolean D = true;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mSecureAcceptThread;
	private AcceptThread mInsecureAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Volatile because the accept loops read it without taking the lock.
	 */
	private volatile int mState;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		// arg1 is the new state and arg2 is unused; a message goes out on every call, even when
		// the state does not change.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Drops any attempt or link and listens for an incoming one.
	 */
	public synchronized void start() {
		if (D) Log.d(TAG, "start");
		// Only missing accept threads are created below, so ones still running from an earlier
		// start() are kept. After connected() or stop() both fields are null, and both threads are
		// made anew.
		cancelConnectThreads();
		setState(STATE_LISTEN);
		if (mSecureAcceptThread == null) {
			mSecureAcceptThread = new AcceptThread(true);
			mSecureAcceptThread.start();
		}
		if (mInsecureAcceptThread == null) {
			mInsecureAcceptThread = new AcceptThread(false);
			mInsecureAcceptThread.start();
		}
	}

	/**
	 * Connects to the device; a link or attempt that is under way is dropped first.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		if (D) Log.d(TAG, "connect to: " + device);
		// The accept threads are left running, and AcceptThread also takes an incoming link in
		// STATE_CONNECTING, so either side may win.
		cancelConnectThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Closing the accept server sockets here refuses further incoming links while this one is
		// open.
		cancelConnectThreads();
		cancelAcceptThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, device.getName());
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		msg.setData(bundle);
		// Sent before the state change, so the handler gets the device name ahead of
		// STATE_CONNECTED.
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		if (D) Log.d(TAG, "stop");
		cancelConnectThreads();
		cancelAcceptThreads();
		setState(STATE_NONE);
	}

	/**
	 * Not synchronized itself; every caller is a synchronized method, so the fields are changed
	 * under the service lock.
	 */
	private void cancelConnectThreads() {
		if (mConnectThread != null) {
			// Closing the socket makes a blocked connect() or read() throw, which ends that
			// thread.
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void cancelAcceptThreads() {
		if (mSecureAcceptThread != null) {
			mSecureAcceptThread.cancel();
			mSecureAcceptThread = null;
		}
		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void connectionFailed() {
		sendToast("bt_unable_to_connect");
		start();
	}

	private void connectionLost() {
		sendToast("bt_connection_lost");
		start();
	}

	/**
	 * A failed close is only logged, so the cancel methods never throw.
	 */
	private static void close(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			Log.e(TAG, "close() failed", e);
		}
	}

	/**
	 * Waits for a device to open a link to this one.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mServerSocket;

		AcceptThread(boolean secure) {
			BluetoothServerSocket tmp = null;
			try {
				tmp = secure ? mAdapter.listenUsingRfcommWithServiceRecord("NavcomSecure", UUID_SECURE)
						: mAdapter.listenUsingInsecureRfcommWithServiceRecord("NavcomInsecure", UUID_INSECURE);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mServerSocket = tmp;
		}

		public void run() {
			while (mServerSocket != null && mState != STATE_CONNECTED) {
				BluetoothSocket socket;
				try {
					socket = mServerSocket.accept();
				} catch (IOException e) {
					// accept() throws when cancel() closes the server socket, and that ends this
					// loop.
					break;
				}
				synchronized (BluetoothService.this) {
					// In STATE_CONNECTED or STATE_NONE a late socket is closed. connected()
					// cancels this thread as well, so the next accept() fails and the loop stops.
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
					} else {
						close(socket);
					}
				}
			}
		}

		void cancel() {
			close(mServerSocket);
			interrupt();
		}
	}

	/**
	 * Opens the link to the chosen device.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			mSecure = secure;
		}

		public void run() {
			mAdapter.cancelDiscovery();
			try {
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(UUID_SECURE)
						: mDevice.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect() failed", e);
				close(mSocket);
				connectionFailed();
				return;
			}
			synchronized (BluetoothService.this) {
				// Cleared under the lock so that connected(), through cancelConnectThreads, does
				// not close the socket this thread just opened.
				mConnectThread = null;
			}
			connected(mSocket, mDevice);
		}

		void cancel() {
			close(mSocket);
		}
	}

	/**
	 * Reads from the open link until it breaks.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private volatile boolean mCanceled = false;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		public void run() {
			// The buffer is reused, so each message gets its own copy of just the bytes read: a
			// read of 7 bytes sends a 7-byte array with arg1 = 7.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mSocket.getInputStream();
				while (true) {
					int bytes = in.read(buffer);
					// read() returns -1 at end of stream; turning that into an IOException lets
					// one catch handle both endings.
					if (bytes < 0) throw new IOException("end of stream");
					mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes))
							.sendToTarget();
				}
			} catch (IOException e) {
				Log.d(TAG, "disconnected: " + e.getMessage());
				// cancel() sets the flag before closing, so a link closed on purpose neither sends
				// a toast nor restarts listening.
				if (!mCanceled) connectionLost();
			}
		}

		void cancel() {
			mCanceled = true;
			close(mSocket);
		}
	}
}
