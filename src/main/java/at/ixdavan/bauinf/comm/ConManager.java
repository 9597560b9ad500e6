package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class takes care about connections and data exchange.<br/>
 * When a new connection has been established the NetworkManager gets notified.<br/>
 */
public class ConManager implements Runnable {

	private static final Logger log = Logger.getLogger(ConManager.class);

	/**
	 * 4 * 6800 = 27200 bytes, the size of each read buffer; send only warns above it.
	 */
	public final static int INCOMMING_BUFFER_SIZE = 4 * 6800;

	/**
	 * Names single operations for logging; a combined set of operation bits maps to null.
	 */
	private static final Map<Integer, String> DEBUG_MAP = new TreeMap<Integer, String>();
	static {
		DEBUG_MAP.put(SelectionKey.OP_ACCEPT, "ACCEPT");
		DEBUG_MAP.put(SelectionKey.OP_CONNECT, "CONNECT");
		DEBUG_MAP.put(SelectionKey.OP_READ, "READ");
		DEBUG_MAP.put(SelectionKey.OP_WRITE, "WRITE");
	}

	private Selector selector;
	private ServerSocketChannel serverChannel;
	/**
	 * Registration and interest changes from other threads are queued here and applied by the
	 * selector thread between select calls.
	 */
	private Vector<HandleRequest> handleRequests = new Vector<HandleRequest>();

	/**
	 * Keyed by remote host address, so a second connection from the same address replaces the
	 * first entry.
	 */
	private Map<String, SelectionKey> neighbors = Collections.synchronizedSortedMap(new TreeMap<String, SelectionKey>());

	/**
	 * Shared between send and the selector thread; access it only inside synchronized(dataToSend).
	 */
	private Map<SocketChannel, List<ByteBuffer>> dataToSend = new HashMap<SocketChannel, List<ByteBuffer>>();

	/**
	 * Touched only on the selector thread: one Protocol per channel, kept until the channel is
	 * released.
	 */
	private Map<SocketChannel, Protocol> protocols = new HashMap<SocketChannel, Protocol>();

	private NetworkManager netManager;

	public ConManager(NetworkManager netManager, InetSocketAddress serverSocket) throws IOException {
		this.netManager = netManager;
		init(serverSocket);
	}

	private void init(InetSocketAddress serverSocket) throws IOException {
		Selector sel = Selector.open();
		// A null address means no listening socket, only outbound connections.
		if (serverSocket != null) {
			try {
				serverChannel = ServerSocketChannel.open();
				serverChannel.configureBlocking(false);
				serverChannel.socket().bind(serverSocket);
				serverChannel.register(sel, SelectionKey.OP_ACCEPT);
			} catch (IOException e) {
				if (serverChannel != null) {
					serverChannel.close();
				}
				sel.close();
				throw e;
			}
			log.trace("registered server channel");
		}
		selector = sel;
	}

	/**
	 * @return a set with all neighbor ips
	 */
	public Set<String> getNeighbors() {
		return new TreeSet<String>(this.neighbors.keySet());
	}

	public boolean isConnected(String ip) {
		return this.neighbors.get(ip) != null;
	}

	protected void connectTo(InetSocketAddress sAddr) {
		try {
			// Connects blocking on the caller's thread; the selector thread registers the channel
			// later.
			SocketChannel socketChannel = SocketChannel.open(sAddr);
			socketChannel.configureBlocking(false);
			queueRequest(new HandleRequest(HandleRequest.REGISTER, SelectionKey.OP_READ, socketChannel));
			log.debug("connection opened to: " + sAddr);
		} catch (IOException e) {
			log.error("error while connecting to " + sAddr, e);
		}
	}

	/**
	 * Sends data asynchronously.<br/>
	 * Please take into account that no new data should be changed as long as
	 * the data submitted not sent completely.<br/>
	 * <br/>
	 * Data is queued in dataToSend and sent when the channel is ready for
	 * writing.
	 * 
	 * @param ip
	 *            the receiver of the data
	 * @param buf
	 *            data to send to the receiver
	 */
	public void send(String ip, ByteBuffer buf) {
		// Only a warning; the buffer is queued regardless.
		if (buf.remaining() > INCOMMING_BUFFER_SIZE) {
			log.warn("more bytes are ready to be sent than the default receive buffer can manage");
		}
		SelectionKey neighborKey = neighbors.get(ip);
		SocketChannel sc = neighborKey != null ? (SocketChannel) neighborKey.channel() : null;
		if (sc != null) {
			List<ByteBuffer> queue;
			synchronized (dataToSend) {
				// get connection from map to send the data
				queue = dataToSend.get(sc);
				if (queue == null) {
					queue = new ArrayList<ByteBuffer>();
					dataToSend.put(sc, queue);
				}
				queue.add(buf);
			}

			// queue a change of the key
			queueRequest(new HandleRequest(HandleRequest.CHANGE_OPTION, SelectionKey.OP_WRITE, sc));
			log.debug("send to IP: " + ip + " queue size: " + queue.size());

		} else {
			log.error("no connection to ip " + ip + " exists, cancelled sending data");
		}
	}

	/**
	 * Handles incomming | outgoing connections. Sends and receives data. Do not
	 * invoke from main thread!
	 */
	@Override
	public void run() {
		if (selector != null) {
			log.debug("selector != null, enter while(true) loop");
			// Never exits; an IOException is logged and the loop goes on.
			while (true) {
				try {
					// process requests first
					processPendingRequest();

					int num = selector.select();
					log.trace("select returned: " + num);

					if (num > 0) {
						processSelectedKeys();
					}
				} catch (IOException e) {
					log.error("error in run loop", e);
				}

			}
		} else {
			throw new RuntimeException("init(...) must be called successfully before starting ConnectionManager");
		}
	}

	private void processSelectedKeys() throws IOException {
		// Set of keys with data ready for I/O
		Set<SelectionKey> keySet = selector.selectedKeys();

		Iterator<SelectionKey> keyIt = keySet.iterator();
		while (keyIt.hasNext()) {
			SelectionKey key = keyIt.next();
			// The key must leave the selected set, or the next select would report it again.
			keyIt.remove();

			if (!key.isValid()) {
				log.warn("invalid key found");
				this.handleInvalidKey(key);
			} else if (key.isAcceptable()) {
				// Accept the new connection
				handleAccept(key);
			} else if (key.isReadable()) {
				// Read the data
				handleRead(key);
			} else if (key.isWritable()) {
				// Write the data
				handleWrite(key);
			} else {
				// readyOps can combine several bits, in which case the name is null.
				log.warn("unknown key: " + DEBUG_MAP.get(key.readyOps()));
			}
		}
	}

	/**
	 * Drains the queue and stops once a pass finds it empty.
	 */
	private void processPendingRequest() throws ClosedChannelException {
		HandleRequest req;
		do {
			synchronized (handleRequests) {
				if (handleRequests.size() > 0) {
					req = handleRequests.remove(0);
				} else {
					req = null;
				}
			}
			if (req != null) {
				switch (req.action) {
				case HandleRequest.REGISTER:
					SelectionKey newKey = req.sc.register(selector, req.op);
					String ip = req.sc.socket().getInetAddress().getHostAddress();
					// Keyed by remote address before netManager is told, so isConnected and send
					// already work in its callback.
					neighbors.put(ip, newKey);

					log.info("registered channel to " + ip + ", op=" + DEBUG_MAP.get(req.op));

					netManager.newConnectionAvailable(ip);
					break;
				case HandleRequest.CHANGE_OPTION:
					// null when the channel was never registered with this selector.
					SelectionKey key = req.sc.keyFor(selector);
					if (key != null && key.isValid()) {
						log.trace("change key from " + DEBUG_MAP.get(key.interestOps()) + " to " + DEBUG_MAP.get(req.op));
						key.interestOps(req.op);
					} else {
						log.error("could not change interestOps as key == null");
					}
					break;
				default:
					log.error("unknown HandleRequest action");
				}
			}
		} while (req != null && handleRequests.size() > 0);

		log.trace("requests pending after processing: " + handleRequests.size());
	}

	/**
	 * Drops the neighbor entry and cancels the key; unlike releaseResources it does not close the
	 * channel or clear its queue and Protocol.
	 */
	private void handleInvalidKey(SelectionKey key) {
		SelectableChannel tmpChannel = key.channel();
		if (tmpChannel instanceof SocketChannel) {
			// remove from neighbor list
			SocketChannel sktChannel = (SocketChannel) tmpChannel;
			String ip = sktChannel.socket().getInetAddress().getHostAddress();
			this.neighbors.remove(ip, key);
			log.debug("removed from neighbor list: " + ip);
		}
		if (tmpChannel instanceof ServerSocketChannel) {
			// do not close/reopen server channel it can also vanish
			log.warn("server socket became invalid -> no server at the moment");
		}
		key.cancel();
	}

	private void handleWrite(SelectionKey key) throws IOException {
		SocketChannel sc = (SocketChannel) key.channel();

		synchronized (dataToSend) {
			List<ByteBuffer> queue = dataToSend.get(sc);

			log.debug("queue size: " + queue.size() + "  map size: " + dataToSend.size());

			// Buffers go out in order; a partial write keeps the rest at the head for the next
			// writable event.
			while (!queue.isEmpty()) {
				ByteBuffer buf = queue.get(0);
				int written;
				try {
					written = sc.write(buf);
				} catch (IOException e) {
					log.debug("error while writing to socket", e);
					releaseResources(key, sc);
					return;
				}
				if (buf.hasRemaining()) {
					// we could send not all data -> stop sending on this
					// channel
					log.debug("socket filled up with data... (written to channel: " + written + ")");
					break;
				} else {
					queue.remove(0);
					log.debug("bytes written to channel: " + written);
				}
			}

			if (queue.isEmpty()) {
				// nothing more to send -> wait for something to read
				// maybe to close
				log.debug("set key to READ after written to it");
				// Back to READ once the queue is empty, otherwise select keeps reporting the
				// writable socket.
				key.interestOps(SelectionKey.OP_READ);
			}
		}
	}

	private void handleRead(SelectionKey key) {
		boolean closeChannel = false;
		SocketChannel socketChannel = (SocketChannel) key.channel();

		// allocate a byte buffer
		ByteBuffer buf = ByteBuffer.allocate(INCOMMING_BUFFER_SIZE);
		int numRead = 0;
		try {
			// read into the buffer
			numRead = socketChannel.read(buf);
			log.debug("read bytes from channel: " + numRead);
			// -1 means the peer closed its side of the stream.
			closeChannel = (numRead == -1);
		} catch (IOException e) {
			closeChannel = true;
			log.debug("error while reading from socket", e);
		}

		if (closeChannel) {
			releaseResources(key, socketChannel);
		} else {
			// A read of 0 bytes hands nothing to the Protocol.
			if (netManager != null && numRead > 0) {
				buf.flip();
				// prepare protocol to read data
				Protocol proto = protocols.get(socketChannel);
				if (proto == null) {
					proto = new Protocol();
					this.protocols.put(socketChannel, proto);
				}
				// get data from buffer and return a list of updates
				List<DataUpdate> updates = proto.readDataFromBuffer(buf);
				netManager.handleData(updates);
				log.debug("handled read");
			}
		}
	}

	/**
	 * releases used resources to manage a closed channel
	 * 
	 * @param key
	 *            connected to the channel
	 * @param socketChannel
	 *            from the key
	 */
	private void releaseResources(SelectionKey key, SocketChannel socketChannel) {
		// cancel key and close channel
		assert socketChannel == key.channel();
		traceKeys();
		key.cancel();

		// The address is read before close, while the socket still reports it.
		String ip = socketChannel.socket().getInetAddress().getHostAddress();

		synchronized (neighbors) {
			if (neighbors.get(ip) == key) {
				neighbors.remove(ip);
			}
		}
		synchronized (dataToSend) {
			dataToSend.remove(socketChannel);
		}
		protocols.remove(socketChannel);

		try {
			socketChannel.close();
		} catch (IOException e) {
			log.error("could not closed invalid channel", e);
		}

		traceKeys();

		log.info("closed channel (" + ip + ") after unsuccessful read operation");
	}

	private void traceKeys() {
		if (log.isTraceEnabled()) {
			Iterator<SelectionKey> it = selector.keys().iterator();
			SelectionKey k;
			Channel c;
			while (it.hasNext()) {
				k = it.next();
				c = k.channel();
				if (c instanceof SocketChannel) {
					SocketChannel sc = (SocketChannel) c;
					log.trace("SocketChannel key: " + sc.socket().getInetAddress());
				} else {
					log.trace("no SocketChannel key: " + k);
				}
			}
		}
	}

	private void handleAccept(SelectionKey key) throws IOException {
		// For an accept to be pending the channel must be a server socket
		// channel.
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

		// Accept the connection and make it non-blocking
		SocketChannel socketChannel = serverSocketChannel.accept();

		// In non-blocking mode accept returns null when no connection is pending.
		if (socketChannel != null) {
			socketChannel.configureBlocking(false);

			queueRequest(new HandleRequest(HandleRequest.REGISTER, SelectionKey.OP_READ, socketChannel));
			log.debug("handled accept");
		} else {
			log.debug("accept() returned null instead of a channel");
		}

	}

	private void queueRequest(HandleRequest req) {
		this.handleRequests.add(req);
		// Makes a blocked select return so the request is applied promptly.
		this.selector.wakeup();
	}

	/**
	 * REGISTER registers the channel with op as its first interest set; CHANGE_OPTION replaces the
	 * interest set with op.
	 */
	private class HandleRequest {

		public static final int REGISTER = 0;
		public static final int CHANGE_OPTION = 1;

		final int action;
		final int op;
		final SocketChannel sc;

		public HandleRequest(int action, int op, SocketChannel sc) {
			super();
			this.action = action;
			this.op = op;
			this.sc = sc;
		}

	}

}
