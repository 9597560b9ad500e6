package at.ixdavan.bauinf.gui.touch;

import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Proxy that communicates with the InputHandlerProxyUDP via UDP packets in order to perform the
 * task of an input device managed by the main gui's InputHandler.
 * 
 */
public class InputDeviceProxyUDP implements UserInputDevice, Runnable {
	private static final Logger log = Logger.getLogger(InputDeviceProxyUDP.class);
	public static final int PACKET_MAX_LENGTH = 2048;
	public static final SocketAddress INPUT_HANDLER_ADDR = getInputHandlerAddr();
	public static final InetSocketAddress INPUT_DEVICE_ADDR = getInputDeviceAddr();
	/** The classes of the pad's messages: numbers one way, number requests (a list of numbers) the other. */
	public static final ObjectInputFilter PAD_MESSAGES = ObjectInputFilter.Config.createFilter(
			"java.lang.Integer;java.lang.Number;java.util.ArrayList;java.lang.Object;at.ixdavan.bauinf.gui.touch.*;!*");

	private DatagramSocket socket = null;
	private boolean shutdown = false;
	private UserInputHandler inputHandler = null;
	private InputRequest request = null;

	/** constructor */
	public InputDeviceProxyUDP() {
		setupSocket();
		final Thread runningThread = new Thread(this, "Input Device Proxy");
		runningThread.setDaemon(true);
		runningThread.start();
	}

	/**
	 * get input request and store handler and request
	 * 
	 * @see at.ixdavan.bauinf.gui.UserInputDevice#getInput(at.ixdavan.bauinf.gui.UserInputHandler,
	 *      at.ixdavan.bauinf.gui.touch.InputRequest)
	 * 
	 * @param h The UserInputHandler that receives the input.
	 * @param r The request by the handler.
	 */
	public void getInput(UserInputHandler h, InputRequest r) {
		log.trace("getInput(handler, " + r + ")");
		this.inputHandler = h;
		this.request = r;
		sendRequest();
	}

	/**
	 * if the socket is setup, send request as UDP packet to the input device address
	 */
	private void sendRequest() {
		if (socket != null && request != null) {
			try {
				final byte[] bytes = serialize(request);
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length, INPUT_DEVICE_ADDR);
				socket.send(packet);
				log.debug("sent request: " + request);
			}
			catch (IOException e) {
				log.error("error sending packet containing request " + request, e);
			}
		}
	}

	/**
	 * receive packets from handler proxy and pass input to handler
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while (!shutdown) {
			try {
				if (socket == null) {
					setupSocket();
					if (socket == null) {
						// binding failed, e.g. the port is in use: try again in a second
						Thread.sleep(1000);
					}
				}
				else {
					// read user input
					log.debug("read udp packet...");
					final DatagramPacket udpPacket = new DatagramPacket(new byte[PACKET_MAX_LENGTH], PACKET_MAX_LENGTH);
					socket.receive(udpPacket);
					if (udpPacket.getLength() <= udpPacket.getData().length) {
						log.debug("packet/buffer size: " + udpPacket.getLength() + "/" + udpPacket.getData().length);
						final Integer number = (Integer) deserialize(udpPacket.getData(), udpPacket.getLength());
						log.debug("packet content: " + number);
						// pass input to handler
						if (inputHandler != null) {
							inputHandler.processNumber(number.intValue());
						}
					}
					else {
						final String msg = "packet buffer too small, discard packet. Buffer = " + udpPacket.getData().length;
						log.error(msg + " packet size = " + udpPacket.getLength());
					}
				}
			}
			catch (final EOFException e) {
				closeSocket();
				log.info("EOFException occured, closed sockets");
			}
			catch (final Exception e) {
				log.error("error in main loop", e);
			}
		}
	}

	private void setupSocket() {
		log.debug("setup UDP socket...");
		if (socket != null)
			socket.close();
		try {
			socket = new DatagramSocket(INPUT_HANDLER_ADDR);
		}
		catch (SocketException e) {
			log.error("setting up UDP socket failed", e);
		}
		log.debug("created UDP socket");
	}

	/** lets the running thread stop its main loop. */
	public void shutdown() {
		shutdown = true;
	}

	public static final InetSocketAddress getInputDeviceAddr() {
		final String deviceIP = Prefs.get("input_device_ip", "127.0.0.1");
		final int devicePort = Prefs.getInt("input_device_port", 3000);
		return new InetSocketAddress(deviceIP, devicePort);
	}

	public static final InetSocketAddress getInputHandlerAddr() {
		final String thisIP = Prefs.get("input_handler_ip", "127.0.0.1");
		final int thisPort = Prefs.getInt("input_handler_port", 3000);
		return new InetSocketAddress(thisIP, thisPort);
	}

	public static final byte[] serialize(Serializable request) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(byteOut);
		oos.writeObject(request);
		oos.flush();
		return byteOut.toByteArray();
	}

	public static final Object deserialize(byte[] bytes, int length) throws Exception {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes, 0, length);
		ObjectInputStream ois = new ObjectInputStream(byteIn);
		ois.setObjectInputFilter(PAD_MESSAGES);
		return ois.readObject();
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}
		catch (final Exception e) {
			log.error("error closing UDP socket", e);
		}
	}

	public void finalize() {
		closeSocket();
	}
}
