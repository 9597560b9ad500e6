/*
 * Announces this node on the local network and finds peers by UDP broadcast. A daemon thread sends
 * a one-byte datagram to the chosen interface's IPv4 broadcast address every BROADCAST_INTERVAL
 * milliseconds. Between sends it waits on a selector for datagrams arriving on the same port. Each
 * sender address goes to NetworkManager.neighborHelloReceived, which decides whether to connect.
 * The constructor must resolve a broadcast address or it throws; start launches the loop, shutdown
 * ends it, and the loop then closes its socket, channel and selector.
 */
package at.ixdavan.bauinf.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class NeighborDiscovery implements Runnable {
	/**
	 * time between broadcasts 
	 */
	public static final long BROADCAST_INTERVAL = 2000;

	/**
	 * preference name for network interface parameter
	 */
	public static final String NETWORK_INTERFACE_PROPERTY = "interface";

	/**
	 * Hellos are sent to and received on this same port, so every node running this code hears the
	 * others.
	 */
	public static final int BROADCAST_PORT = NetworkManager.PORT;

	private static final Logger log = Logger.getLogger(NeighborDiscovery.class);

	/**
	 * packet sent as broadcast
	 */
	private DatagramPacket broadcastPkt;

	private DatagramSocket broadcastSocket;

	private Thread runningThread;

	private Selector selector;

	/**
	 * Starts at -1, below any clock value, so the first loop pass broadcasts at once.
	 */
	private long nextBroadcast = -1;

	/**
	 * Volatile because shutdown() runs on a different thread from the loop that reads the flag.
	 */
	private volatile boolean shutdown = false;

	private NetworkManager netManager;

	private String netInterface;

	/**
	 * Dotted IPv4 string resolved once in the constructor; never null once construction succeeds.
	 */
	public final String BROADCAST_ADDR;

	/**
	 * Throws RuntimeException whenever getBroadcastAddr yields null: the interface has no IPv4
	 * broadcast address, the name is unknown, or the lookup fails.
	 */
	public NeighborDiscovery(NetworkManager manager, String iface) {
		log.trace("enter NeighborDiscover constructor");
		netManager = manager;
		netInterface = iface;
		BROADCAST_ADDR = getBroadcastAddr(netInterface);
		
		if (BROADCAST_ADDR == null) {
			log.fatal("could not gather broadcast address for interface "
					+ netInterface + ", abort neighbor discovery");
			throw new RuntimeException("no broadcast address available!");
		}
		log.trace("leave NeighborDiscover constructor");
	}

	public Thread start() {
		runningThread = new Thread(this, "Neighbor Discovery Thread");
		// Daemon, so a running discovery loop does not keep the JVM alive.
		runningThread.setDaemon(true);
		runningThread.start();
		
		return runningThread;
	}
	
	@Override
	public void run() {
		DatagramChannel dc = null;
		try {
			broadcastSocket = new DatagramSocket();
			// The broadcast flag must be set before datagrams to a broadcast address can be sent.
			broadcastSocket.setBroadcast(true);
			InetSocketAddress sAddr = new InetSocketAddress(InetAddress.getByName(BROADCAST_ADDR),
					BROADCAST_PORT);
			// The payload is one zero byte; receivers only use the sender's address, never the
			// content.
			broadcastPkt = new DatagramPacket(new byte[1], 1, sAddr);

			selector = Selector.open();
			dc = DatagramChannel.open();
			InetSocketAddress isa = new InetSocketAddress(NetworkManager.PORT);
			log.info("start listening on " + isa);
			
			// Binds the wildcard address on the shared port, so this node's own broadcasts may
			// arrive too; neighborHelloReceived drops them through its localhost check.
			dc.socket().bind(isa);
			
			// A channel must be non-blocking before it can be registered with a selector.
			dc.configureBlocking(false);
			dc.register(selector, SelectionKey.OP_READ);
			log.trace("registered broadcast listener");

		} catch (Exception e) {
			// Any setup failure closes what was opened and ends the thread, so isAlive turns false
			// and startDiscovery may create a fresh instance.
			log.error("broadcast socket opening failed, abort neighbor discovery",
					e);
			if (broadcastSocket != null)
				broadcastSocket.close();
			try {
				if (dc != null)
					dc.close();
			} catch (IOException ioe) {
				log.error("problem closing channel", ioe);
			}
			try {
				if (selector != null)
					selector.close();
			} catch (IOException ioe) {
				log.error("problem closing selector", ioe);
			}
			return;
		}

		while (!shutdown) {
			try {
				long currentTime = System.currentTimeMillis();
				// Broadcasts only once the interval has passed; arriving datagrams wake select
				// early, and without this check hellos would be sent on every wake-up.
				if (nextBroadcast <= currentTime) {
					broadcastSocket.send(broadcastPkt);
					log.debug("send broadcast");
					nextBroadcast = BROADCAST_INTERVAL + currentTime;
				}

				// Waits at most until the next broadcast is due. The value is always positive, so
				// select(0), which would block indefinitely, never happens. Example: send at 10000
				// sets 12000; a datagram at 10500 wakes select, and the next pass waits 1500.
				int nSelects = selector.select(nextBroadcast - currentTime);
				log.trace("select returned: " + nSelects);
				handleSelectedKeys(new LinkedHashSet<SelectionKey>(selector
						.selectedKeys()));

			} catch (NoRouteToHostException e) {
				// The loop keeps running and tries again on its next pass.
				log.info("NoRouteToHostException, network interface down?");
			} catch (Exception e) {
				log.error("exception while listening to and handling of broadcast messages", e);
			}
		}
		
		// Reached only after shutdown() sets the flag.
		releaseResources();
		log.info("neighbor discovery thread finished");
	}
	
	public boolean isAlive(){
		return runningThread != null && runningThread.isAlive();
	}

	public void shutdown() {
		// The wakeup makes a blocked select return at once, so the loop sees the flag without
		// waiting up to BROADCAST_INTERVAL. The method returns without waiting for the thread to
		// finish.
		shutdown = true;
		Selector s = selector;
		if (s != null)
			s.wakeup();
	}

	@Override
	protected void finalize() {
		releaseResources();
	}

	/**
	 * Closes the broadcast socket, then cancels and closes each channel registered with the
	 * selector, then the selector. Each failure is logged and skipped so later resources still get
	 * closed.
	 */
	private void releaseResources() {
		try {
			broadcastSocket.close();
		} catch (Exception e) {
			log.error("problem closing broadcasting socket", e);
		}
		
		for (Iterator<SelectionKey> it = selector.keys().iterator(); it
				.hasNext();) {
			try {
				SelectionKey key = it.next();
				key.cancel();
				log.trace("close channel " + key.channel().getClass().getName());
				key.channel().close();
			} catch (IOException e) {
				log.error("problem closing channel", e);
			}
		}
		try {
			selector.close();
		} catch (IOException e) {
			log.error("problem closing selector", e);
		}
	}

	/**
	 * handles all hello packets received from other nodes
	 */
	private void handleSelectedKeys(LinkedHashSet<SelectionKey> keys)
			throws IOException {
		log.trace("enter handleSelectedKeys(...)");
		// handle all ready keys for input operation
		Iterator<SelectionKey> keyIt = keys.iterator();
		while (keyIt.hasNext()) {
			SelectionKey key = keyIt.next();
			if (key.isValid() && key.isReadable()) {
				DatagramChannel ds = (DatagramChannel) key.channel();
				// A datagram longer than 1024 bytes is truncated; this is harmless because only
				// the sender address is used.
				ByteBuffer buf = ByteBuffer.allocate(1024);
				
				// A non-blocking receive returns null when no datagram is waiting; nothing is
				// reported then.
				InetSocketAddress srcAddr = (InetSocketAddress)ds.receive(buf);
				log.trace("received " + buf.position() + " bytes");

				if (srcAddr != null) {
					log.trace("sender of UDP pkt: " + srcAddr.getHostName() + "  " + srcAddr.getAddress().getHostAddress());
					// Any datagram on this port, from any sender, counts as a hello.
					netManager.neighborHelloReceived(srcAddr.getAddress());
				}
			}
		}
		log.trace("leave handleSelectedKeys(...)");
	}
	
	/**
	 * Returns the first IPv4 broadcast address of the named interface, or null. An unknown name
	 * makes NetworkInterface.getByName return null, getAddresses then throws, and the catch below
	 * logs it and leaves null.
	 */
	public static final String getBroadcastAddr(String netInterface) {
		log.trace("enter getBroadcastAddr()");
		String bCastAddr = null;
		try {
			log.info("interface selected " + netInterface);
			List<String> bCastAddresses = getBcastAddr(NetworkInterface
					.getByName(netInterface));
			if (bCastAddresses.size() > 0) {
				bCastAddr = bCastAddresses.get(0);
				if (bCastAddresses.size() > 1) {
					// only the first broadcast address is used
					log.warn("interface " + netInterface
							+ " has more than one broadcast IPv4 address, use "
							+ bCastAddr);
				}
			}
			log.info("broadcast address: " + bCastAddr);
		} catch (Exception e) {
			log.error(e.toString());
		}
		
		log.trace("leave getBroadcastAddr()");
		return bCastAddr;
	}

	private static List<String> getBcastAddr(NetworkInterface iface) {
		return getAddresses(iface, true);
	}

	public static List<String> getUcastAddr(NetworkInterface iface) {
		return getAddresses(iface, false);
	}

	/**
	 * Keeps the IPv4 entries, in interface order: either their broadcast addresses or their own
	 * addresses. getBroadcast gives null for IPv6 entries and for links without broadcast, and
	 * instanceof is false for null, so those entries are skipped.
	 */
	private static List<String> getAddresses(NetworkInterface iface,
			final boolean broadcast) {
		List<InterfaceAddress> list = iface.getInterfaceAddresses();
		List<String> addresses = new ArrayList<String>();
		
		String type;
		if (broadcast)
			type = "broadcast";
		else
			type = "unicast";
		
		
		for (Iterator<InterfaceAddress> it = list.iterator(); it.hasNext();) {
			InterfaceAddress tmpIA = it.next();
			
			InetAddress address;
			if (broadcast)
				address = tmpIA.getBroadcast();
			else
				address = tmpIA.getAddress();
			
			log.trace(tmpIA.toString() + " has " + type + " addr: " + address);
			if (address instanceof Inet4Address) {
				String addr = ((Inet4Address)address).getHostAddress();
				addresses.add(addr);
				log.debug("add " + type + " address to list: " + addr);
			}
		}
		
		return addresses;
	}

	/**
	 * NOT Loopback interfaces
	 */
	public static String[] getSelectableInterfaceNames() {
		// Stays empty if enumerating interfaces fails.
		String[] names = {};
		try {
			List<String> ifaceNames = new ArrayList<String>();
			Enumeration<NetworkInterface> ifaces = NetworkInterface
					.getNetworkInterfaces();

			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				List<String> bcastAddrs = getBcastAddr(iface);
				
				// Uses the same broadcast test the constructor depends on, so a listed name
				// normally yields a broadcast address.
				if (!iface.isLoopback() && bcastAddrs.size() > 0) {
					log.debug("interface " + iface + " has broadcast address(es)");
					ifaceNames.add(iface.getName());
				}
			}
			names = new String[ifaceNames.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = ifaceNames.get(i);
			}

		} catch (SocketException e) {
			log.error(e);
		}

		return names;
	}
	
	public static String createIfaceString(String ifaceName){
		NetworkInterface iface = null;
		try {
			iface = NetworkInterface.getByName(ifaceName);
		} catch (SocketException e) {
			log.error("could not get network interface by name: " + ifaceName, e);
		}
		
		String ifaceString;
		if (iface == null)
			ifaceString = "";
		else{
			ifaceString = iface.getDisplayName();
			List<String> addrs = NeighborDiscovery.getUcastAddr(iface);
			ifaceString += (addrs.size() > 0 ? ": " : "");
			for (int i = 0; i < addrs.size(); i++) {
				String addr = addrs.get(i);
				ifaceString += (i > 0 ? ", " : "");
				ifaceString += addr;
			}
		}
		
		return ifaceString; 
	}
}
