/*
 * Exchanges the same messages as the object-stream proxy, but as single UDP datagrams with no
 * connection. The socket is bound to INPUT_DEVICE_ADDR. Each received datagram is deserialized as
 * an InputRequest through the PAD_MESSAGES filter and passed to the wrapped device. Numbers from
 * the device go out through processNumber to INPUT_HANDLER_ADDR, where InputDeviceProxyUDP
 * listens. If binding fails, the run loop retries once a second.
 */
package at.ixdavan.bauinf.gui.touch;

import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * An InputHandler that communicates with the InputDeviceProxyUDP via UDP packets and passes the received
 * requests to the given input device.
 * 
 */
public class InputHandlerProxyUDP implements UserInputHandler, Runnable {
	private static final Logger log = Logger.getLogger(InputHandlerProxyUDP.class);
	private DatagramSocket socket = null;
	private boolean shutdown = false;
	private UserInputDevice device = null;

	/**
	 * constructor
	 * 
	 * @param d The UserInputDevice that needs to be handled.
	 */
	public InputHandlerProxyUDP(UserInputDevice d) {
		this.device = d;
		// The socket is bound before the thread starts, so processNumber can send straight away.
		// If binding fails, the socket stays null, and run retries.
		setupSocket();
		log.debug("setup input handler proxy thread");
		final Thread runningThread = new Thread(this, "Input Handler Proxy");
		runningThread.setDaemon(true);
		runningThread.start();
		log.debug(" input handler proxy started");
	}

	/** @see at.ixdavan.bauinf.gui.UserInputHandler#processNumber(int) */
	public void processNumber(int typedNumber) {
		// With no bound socket the number is dropped.
		if (socket != null) {
			try {
				log.debug("send number: " + typedNumber + " ...");
				// Uses the shared serializer, so the datagram is a complete Java serialization
				// stream holding one Integer.
				final byte[] bytes = InputDeviceProxyUDP.serialize(typedNumber);
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InputDeviceProxyUDP.INPUT_HANDLER_ADDR);
				socket.send(packet);
				log.debug("sent number: " + typedNumber);
			}
			catch (IOException e) {
				log.error("could not send user input to handler", e);
			}
		}
	}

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
					// read request
					log.debug("read udp packet...");
					// Each datagram gets a fresh 2048-byte buffer. A longer datagram is cut to
					// that size by receive.
					final DatagramPacket udpPacket = new DatagramPacket(new byte[InputDeviceProxyUDP.PACKET_MAX_LENGTH],
							InputDeviceProxyUDP.PACKET_MAX_LENGTH);
					socket.receive(udpPacket);
					if (udpPacket.getLength() <= udpPacket.getData().length) {
						log.debug("packet/buffer size: " + udpPacket.getLength() + "/" + udpPacket.getData().length);
						log.debug("read object...");
						// Only the received length is parsed, not the whole buffer, so leftover
						// zero bytes are not read as stream data.
						final InputRequest request = (InputRequest) InputDeviceProxyUDP.deserialize(udpPacket.getData(),
								udpPacket.getLength());
						log.debug("read request from stream: " + request);
						if (request != null) {
							device.getInput(this, request);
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
			catch (final ConnectException ce) {
				try {
					log.debug("sleep 1000ms as connection error occured: " + ce.getMessage());
					Thread.sleep(1000);
				}
				catch (InterruptedException ex) {
				}
			}
			catch (final Exception e) {
				log.error("error in main loop", e);
			}
		}
		log.debug("exit handler proxy");
	}

	/**
	 * Called from the constructor and from run only while socket is null. On SocketException the
	 * field keeps that null, and the loop sleeps and retries.
	 */
	private void setupSocket() {
		log.debug("setup UDP socket...");
		if (socket != null)
			socket.close();
		try {
			socket = new DatagramSocket(InputDeviceProxyUDP.INPUT_DEVICE_ADDR);
		}
		catch (SocketException e) {
			log.error("setting up UDP socket failed", e);
		}
		log.debug("created UDP socket");
	}

	/**
	 * Nulling the field is what makes run rebind on its next iteration.
	 */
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
