package at.ixdavan.bauinf.gui.touch;

import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * An InputHandler that connects to the InputDeviceProxy for communication via object streams and passes the
 * received requests to the given input device.
 * 
 */
public class InputHandlerProxy implements UserInputHandler, Runnable {
	private static final Logger log = Logger.getLogger(InputHandlerProxy.class);
	private Socket handlerSocket = null;
	private ObjectOutputStream handlerOutputStream = null;
	private ObjectInputStream handlerInputStream = null;
	private boolean shutdown = false;
	private UserInputDevice device = null;

	/**
	 * constructor
	 * 
	 * @param d The UserInputDevice that needs to be handled.
	 */
	public InputHandlerProxy(UserInputDevice d) {
		this.device = d;
		log.debug("setup input handler proxy thread");
		final Thread runningThread = new Thread(this, "Input Handler Proxy");
		runningThread.setDaemon(true);
		runningThread.start();
		log.debug(" input handler proxy started");
	}

	/** @see at.ixdavan.bauinf.gui.UserInputHandler#processNumber(int) */
	public void processNumber(int typedNumber) {
		// Before the first connection the stream is null, and the number is dropped without
		// notice.
		if (handlerOutputStream != null) {
			try {
				log.debug("write number to stream: " + typedNumber + " ...");
				// The int is autoboxed to Integer, which is the type the reading end casts to.
				handlerOutputStream.writeObject(typedNumber);
				handlerOutputStream.flush();
				log.debug("write successful");
			}
			catch (IOException e) {
				log.error("could not send user input to handler", e);
			}
		}
	}

	public void run() {
		String ip = Prefs.get("input_handler_ip","127.0.0.1");
		int port = Prefs.getInt("input_handler_port",3000);
		while (!shutdown) {
			try {
				if (handlerSocket == null) {
					log.debug("create socket...");
					handlerSocket = new Socket(InetAddress.getByName(ip), port);
					// The output stream is created first because the ObjectOutputStream
					// constructor writes a header, and the ObjectInputStream constructor blocks
					// until the peer's header arrives. The peer also creates its output first, so
					// neither side waits forever.
					handlerOutputStream = new ObjectOutputStream(handlerSocket.getOutputStream());
					handlerInputStream = new ObjectInputStream(handlerSocket.getInputStream());
					log.debug("socket and streams created");
				}
				else {
					log.debug("read object...");
					// Blocks until the peer sends a request or the connection ends.
					final InputRequest request = (InputRequest) handlerInputStream.readObject();
					log.debug("read request from stream: " + request);
					if(request != null) {
						device.getInput(this,request);
					}
				}
			}
			catch (final EOFException e) {
				// The peer closed the connection; nulling the socket makes the next iteration
				// connect again.
				closeSocket();
				log.info("EOFException occured, closed sockets");
			}
			catch(final ConnectException ce) {
				try {
					log.debug("sleep 1000ms as connection error occured: " + ce.getMessage());
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
				}
			}
			catch (final IOException e) {
				closeSocket();
				log.error("connection error in main loop, closed sockets", e);
			}
			catch (final Exception e) {
				// Errors such as a failed cast are only logged, and the loop keeps reading on the
				// same connection.
				log.error("error in main loop", e);
			}
		}
		log.debug("exit handler proxy");
	}

	private void closeSocket() {
		try {
			if (handlerSocket != null) {
				handlerSocket.close();
				handlerSocket = null;
			}
		}
		catch (final Exception e) {
			log.error("error closing device socket", e);
		}
	}

	public void finalize() {
		closeSocket();
	}
}
