package at.ixdavan.bauinf.gui.touch;

import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Proxy that communicates with the InputHandlerProxy via object streams in order to perform the
 * task of an input device managed by the main gui's InputHandler. 
 * 
 */
public class InputDeviceProxy implements UserInputDevice, Runnable{
	private static final Logger log = Logger.getLogger(InputDeviceProxy.class); 

	private Socket deviceSocket = null;
	private ObjectOutputStream deviceOutputStream = null;
	private ObjectInputStream deviceInputStream = null;
	private ServerSocket server = null;
	private boolean shutdown = false;
	private UserInputHandler inputHandler = null;
	private InputRequest request = null;

	/** constructor */
	public InputDeviceProxy() {
		final Thread runningThread = new Thread(this,"Input Device Proxy");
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
	 * if connection to client is setup, send request over output stream
	 */
	private void sendRequest() {
		if (deviceSocket != null && request != null) {
			try {
				deviceOutputStream.writeObject(request);
				deviceOutputStream.flush();
				log.debug("sent request: " + request);
			}
			catch (IOException e) {
				log.error("error writing request " + request + " to output stream", e);
			}
		}
	}

	/**
	 * wait for connection to handler proxy and pass input to handler
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		String ip = Prefs.get("input_handler_ip","127.0.0.1");
		int port = Prefs.getInt("input_handler_port",3000);
		while (!shutdown) {
			try {
				if (server == null) {
					setupServerSocket(ip,port);
				}
				if (deviceSocket == null) {
					// wait for connection from client
					log.debug("wait for device setup...");
					waitAndSetupDevice();					
					log.debug("device connection successfully setup");
					// directly send request upon connection setup
					sendRequest();
				}
				else {
					// read user input
					log.debug("read object...");
					final Integer number = (Integer) deviceInputStream.readObject();
					log.debug("read object from stream: " + number);
					// pass input to handler
					if (inputHandler != null) {
						inputHandler.processNumber(number.intValue());
					}
				}
			}
			catch (final EOFException e) {
				closeSocket();
				log.info("EOFException occured, closed sockets");
			}
			catch (final BindException be) {
				// e.g. the port is in use: try again in a second
				try {
					log.error("binding the server socket failed, retry in 1000ms: " + be.getMessage());
					Thread.sleep(1000);
				}
				catch (InterruptedException ex) {
				}
			}
			catch (final IOException e) {
				closeSocket();
				log.error("connection error in main loop, closed sockets", e);
			}
			catch (final Exception e) {
				log.error("error in main loop", e);
			}
		}
	}

	private void setupServerSocket(String ip, int port) throws Exception {
		// close old connection
		if (deviceSocket != null)
			deviceSocket.close();
		// create new server socket
		final InetAddress addr = InetAddress.getByName(ip);
		server = new ServerSocket(port, 50, addr);
		log.debug("created server socket");
	}

	private void waitAndSetupDevice() throws IOException {
		// wait for connection from handler proxy
		final Socket tmpSocket = server.accept();
		log.debug("accepted connection");
		// close old connection
		if (deviceSocket != null) {
			deviceSocket.close();
		}
		// save connection to handler proxy
		deviceSocket = tmpSocket;
		deviceOutputStream = new ObjectOutputStream(deviceSocket.getOutputStream());
		deviceInputStream = new ObjectInputStream(deviceSocket.getInputStream());
		deviceInputStream.setObjectInputFilter(InputDeviceProxyUDP.PAD_MESSAGES);
	}

	/** lets the running thread stop its main loop. */
	public void shutdown() {
		shutdown = true;
	}

	private void closeSocket() {
		try {
			if (deviceSocket != null) {
				deviceSocket.close();
				deviceSocket = null;
			}
		}
		catch (final Exception e) {
			log.error("error closing device socket", e);
		}
		try {
			if (server != null) {
				server.close();
				server = null;
			}
		}
		catch (final Exception e) {
			log.error("error closing server socket", e);
		}
	}

	public void finalize() {
		closeSocket();
	}
}
