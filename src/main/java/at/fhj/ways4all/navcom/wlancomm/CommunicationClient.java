/*
 * A background thread that keeps a TCP text connection to the server and voices its events through
 * text-to-speech. run() connects first, reads one character at a time into a buffer and handles
 * the buffer once it holds both '<' and '>'. Heartbeats are answered and time-stamped in the
 * LifeThread singleton, and acceptance, success and next-stop replies are spoken. The public send
 * methods go through sendMessage, which writes only while connected. When the loop ends, cleanup()
 * closes everything and nulls the socket, which is what lets connect() or reconnect() open a new
 * one.
 */
package at.fhj.ways4all.navcom.wlancomm;

import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import at.fhj.ways4all.navcom.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Client for the vehicle's communication server.
 */
public class CommunicationClient extends Thread {

	/**
	 * Reply markers. run() looks for them with contains(), so they can appear anywhere in a
	 * buffered message.
	 */
	public static final String ACCEPTED = "-A>";
	public static final String DENIED = "-D>";
	public static final String SUCCESS = "-S>";
	public static final String FAILED = "-F>";
	public static final String HEARTBEAT = "<HB-";
	public static final String HEARTBEAT_ACK = "<HB-A>";
	public static final String NEXT_STOP = "<NH-";

	/**
	 * Command codes, sent as single lines by sendMessage and also searched for inside SUCCESS
	 * replies to pick the acknowledgement text.
	 */
	public static final String GET_BIRD = "VG";
	public static final String LEAVE_BUS = "AW";
	public static final String TAKE_BUS = "EW";
	public static final String GET_NEXT_STOP = "NH";

	private TextToSpeech tts;

	private Resources resources;

	/**
	 * Creates a client for the given server.
	 * 
	 * @param ipAddress
	 *            the ip address
	 * @param port
	 *            the port
	 * @param tts
	 *            the speech output
	 * @param resources
	 *            the resources holding the spoken texts
	 */
	public CommunicationClient(String ipAddress, int port, TextToSpeech tts,
			Resources resources) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.tts = tts;
		this.resources = resources;
	}

	// Writer for sending messages
	PrintWriter out = null;

	// Read text from the socket
	BufferedReader in = null;

	/**
	 * Loop flag for run(), cleared by disconnect(). It is checked only between characters, so a
	 * blocked in.read() keeps waiting until data or end of stream arrives.
	 */
	private boolean read = true;

	/**
	 * Set only after the socket, both streams and the spoken notice have succeeded. sendMessage
	 * checks it before writing.
	 */
	private boolean connected = false;

	String ipAddress = "192.168.1.1";

	int port = 17323; // Well past the common ports

	/**
	 * Null means no connection. connect() opens one only while this is null, and cleanup() resets
	 * it.
	 */
	Socket socket = null;

	String message;

	public void connect() {
		// check if connection is already open, if not - open
		if (socket == null) {
			socket = null;
			try {
				socket = new Socket(ipAddress, port);
				// Autoflush is on, so each println in sendMessage goes out at once.
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				tts.speak(
						resources
								.getString(R.string.wlan_connection_established),
						TextToSpeech.QUEUE_ADD, null);
				connected = true;
			} catch (UnknownHostException e) {
				tts.speak(resources.getString(R.string.wlan_unknown_host),
						TextToSpeech.QUEUE_ADD, null);
				System.err.println("Don't know about host: " + ipAddress);
			} catch (IOException e) {
				tts.speak(resources.getString(R.string.wlan_no_answer),
						TextToSpeech.QUEUE_ADD, null);
				System.err.println("Couldn't get I/O for the connection to: "
						+ ipAddress);
			}
		}
	}

	/**
	 * Works only after cleanup() has nulled the socket. It calls run() directly, so the read loop
	 * runs on the caller's thread and returns only after its own cleanup. The connect() inside
	 * run() then finds the socket set and does nothing.
	 */
	public void reconnect() {
		if (socket == null) {
			read = true;
			connect();
			run();
		}
	}

	/**
	 * Stops reading from the server.
	 */
	public void disconnect() {
		// Only clears the flag. The loop stops after the next character arrives, and cleanup()
		// follows.
		read = false;
	}

	/**
	 * If one close() throws, the remaining closes are skipped, but connected and socket are still
	 * reset so a later connect() can reopen.
	 */
	private void cleanup() {
		try {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		connected = false;
		socket = null;
	}

	/**
	 * Messages are dropped without notice while not connected. HEARTBEAT_ACK also passes through
	 * here but matches none of the four commands, so nothing is spoken for it.
	 */
	private void sendMessage(String message) {
		if (isConnected()) {
			out.println(message);
			if (message.equals(TAKE_BUS)) {
				tts.speak(resources.getString(R.string.wlan_bus_take),
						TextToSpeech.QUEUE_ADD, null);
			}
			if (message.equals(LEAVE_BUS)) {
				tts.speak(resources.getString(R.string.wlan_bus_leave),
						TextToSpeech.QUEUE_ADD, null);
			}
			if (message.equals(GET_BIRD)) {
				tts.speak(resources.getString(R.string.wlan_bus_bird),
						TextToSpeech.QUEUE_ADD, null);
			}
			if (message.equals(GET_NEXT_STOP)) {
				tts.speak(resources.getString(R.string.wlan_bus_next_stop),
						TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	@Override
	public void run() {
		connect();
		try {
			// Represent the raw stream with a StringBuilder for easier handling
			StringBuilder sb = new StringBuilder();

			while (read) {
				// Read a single character from the stream
				int incoming = in.read();
				// End of stream means the server closed the connection, so the loop ends and
				// cleanup runs.
				if (incoming == -1) {
					break;
				}
				char c = (char) incoming;
				sb.append(c);
				String message = sb.toString();
				// Once a complete message between '<' and '>' has been read,
				// print and handle it
				if ((message.contains("<") && message.contains(">"))) {
					System.out.println(message);

					// Example: after reading '<','N','H','-','3','>' the buffer "<NH-3>" first
					// holds both brackets. The NEXT_STOP branch below then speaks the info text
					// followed by "NH-3".
					if (message.contains(CommunicationClient.HEARTBEAT)) {
						sendMessage(CommunicationClient.HEARTBEAT_ACK);
						LifeThread.getInstance().setLastHeartbeat(
								new Date(System.currentTimeMillis()));
					}
					// HEARTBEAT_ACK itself contains the ACCEPTED marker, so messages that carry
					// the heartbeat marker are excluded here and not announced as a confirmation.
					if (message.contains(CommunicationClient.ACCEPTED)
							&& !message.contains(CommunicationClient.HEARTBEAT)) {
						tts.speak("Bestätigt", TextToSpeech.QUEUE_ADD, null);
					}

					// One success reply can name several command codes, and each code found
					// triggers its own spoken acknowledgement.
					if (message.contains(CommunicationClient.SUCCESS)) {
						if (message.contains(TAKE_BUS)) {
							tts.speak(
									resources
											.getString(R.string.wlan_bus_take_ack),
									TextToSpeech.QUEUE_ADD, null);
						}
						if (message.contains(LEAVE_BUS)) {
							tts.speak(
									resources
											.getString(R.string.wlan_bus_leave_ack),
									TextToSpeech.QUEUE_ADD, null);
						}
						if (message.contains(GET_BIRD)) {
							tts.speak(
									resources
											.getString(R.string.wlan_bus_bird_ack),
									TextToSpeech.QUEUE_ADD, null);
						}
						if (message.contains(GET_NEXT_STOP)) {
							tts.speak(
									resources
											.getString(R.string.wlan_bus_next_stop_ack),
									TextToSpeech.QUEUE_ADD, null);
						}
					}

					if (message.contains(CommunicationClient.NEXT_STOP)) {
						tts.speak(
								resources
										.getString(R.string.wlan_bus_next_stop_info)
										+ " "
										+ message.replace("<", "").replace(">",
												""), TextToSpeech.QUEUE_ADD,
								null);
					}

					// A fresh buffer starts the next message. Any characters read before a '<'
					// stay part of the message being handled.
					sb = new StringBuilder();
				}
			}
		} catch (Exception e) {
			// The lost-connection text is spoken only if disconnect() had already cleared the
			// flag. Other exceptions end the loop silently, and cleanup still runs.
			if (!read) {
				tts.speak(resources.getString(R.string.wlan_connection_lost),
						TextToSpeech.QUEUE_ADD, null);
			}
		}
		cleanup();
	}

	public void sendTakeBus() {
		sendMessage(TAKE_BUS);
	}

	public void sendLeaveBus() {
		sendMessage(LEAVE_BUS);
	}

	public void sendBird() {
		sendMessage(GET_BIRD);
	}

	public void sendNextStop() {
		sendMessage(GET_NEXT_STOP);
	}

	public boolean isConnected() {
		return connected;
	}
}
