/*
 * Connects this node to peers and moves updates between the network and an UpdateConsumer. The
 * constructor starts a daemon ConManager thread on PORT. Peers come from broadcast discovery
 * (startDiscovery) or a configured master address (useMasterNode); both lead to
 * neighborHelloReceived, which asks ConManager to connect to addresses that are neither connected
 * nor local. Outgoing updates are serialized by Protocol and passed to ConManager for connected
 * neighbors. Incoming updates arrive in handleData and go one by one to the consumer.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class NetworkManager implements UpdateDistributor, IncommingDataHandler{
	/**
	 * Read once at class load, default 2222. The connection manager, discovery broadcasts and
	 * outgoing connections all share it.
	 */
	public static final int PORT = Prefs.getInt("network_port", 2222);
	private static final Logger log = Logger.getLogger(NetworkManager.class);
	
	private NeighborDiscovery neighborDiscovery;
	private UpdateConsumer updateConsumer;
	private ConManager conManager;
	
	public NetworkManager(UpdateConsumer consumer) throws IOException{
		updateConsumer = consumer;
		conManager = new ConManager(NetworkManager.this, new InetSocketAddress(PORT));
		Thread connectionThread = new Thread(conManager, "Connection Manager Thread");
		// Daemon, so the connection thread does not keep the JVM alive.
		connectionThread.setDaemon(true);
		connectionThread.start();
	}

	@Override
	public void distributeUpdate(DataUpdate update) {
		Set<String> keys = conManager.getNeighbors();
		// Serialized once for all neighbors; a null result skips every send.
		ByteBuffer sendBytes = Protocol.serialize(update);
		log.debug("distribute to neighbors: " + keys.size());
		String traceMsgBegin = "send data (" + update.getId() + ") to ";
		for (Iterator<String> it = keys.iterator(); sendBytes != null && it.hasNext();) {
			String ip = it.next();
			log.trace(traceMsgBegin + ip);
			// Each duplicate has its own position and limit over the same bytes, so one neighbor's
			// send does not consume data meant for another.
			conManager.send(ip, sendBytes.duplicate());
			sendBytes.rewind();
		}
	}
	
	@Override
	public boolean send(DataUpdate data, String ip){
		boolean result;
		// Sends only to a currently connected neighbor; otherwise returns false without
		// serializing.
		if (conManager.getNeighbors().contains(ip)){
			ByteBuffer sendBytes = Protocol.serialize(data);
			conManager.send(ip, sendBytes);
			log.debug("send data (" + data.getId() + ") to " + ip);
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Uses the master address from the preferences. If the master IP is equal to the localhost IP this method doesn't connect anywhere.
	 */
	public void useMasterNode(){
		try {
			String masterIpStr = Prefs.get("network_master", "127.0.0.1");
			InetAddress masterIp = InetAddress.getByName(masterIpStr);
			if (!isLocalhost(masterIp)){
				// Reuses the hello path, so the master is connected the same way as a discovered
				// neighbor.
				neighborHelloReceived(masterIp);
				log.info("connected to master node: " + masterIp);
			} else {
				log.info("this node is master node");
			}
		} catch (IOException e) {
			log.error("could not start master node mode", e);
		} 
	}
	
	/**
	 * 
	 * @param netInterface network interface for UDP broadcasts
	 */
	public void startDiscovery(String netInterface){
		// Creates a new instance only when none exists or its thread has died, for example after a
		// setup failure. A RuntimeException from the constructor propagates to the caller.
		if (neighborDiscovery == null || !neighborDiscovery.isAlive()){
			neighborDiscovery = new NeighborDiscovery(NetworkManager.this, netInterface);
			neighborDiscovery.start();
			log.info("neighbor discovery started");
		}
	}
	
	public void stopNeighborDiscovery() {
		if (neighborDiscovery != null && neighborDiscovery.isAlive()){
			neighborDiscovery.shutdown();
			neighborDiscovery = null;
		}
	}

	/**
	 * Called by the discovery thread and by useMasterNode. Skips peers already connected, keyed by
	 * host address string, and addresses of this machine, such as its own broadcasts.
	 */
	protected void neighborHelloReceived(InetAddress iAddr) {
		try {
			boolean isConnected = conManager.isConnected(iAddr.getHostAddress());
			boolean isLocalhost = isLocalhost(iAddr);
			
			if (!isConnected && !isLocalhost) {
				conManager.connectTo(new InetSocketAddress(iAddr, PORT));
			} else {
				log.trace(iAddr + " is already connected (" + isConnected + ") or localhost(" + isLocalhost + ")");
			}
			
		} catch (SocketException e) {
			log.error("do not try to connect to " + iAddr, e);
		}
	}

	private static boolean isLocalhost(InetAddress iAddr) throws SocketException{
		// True when the address is assigned to any local interface.
		return NetworkInterface.getByInetAddress(iAddr) != null;
	}

	@Override
	public void handleData(List<DataUpdate> updates) {
		log.debug("data updates to handle: " + updates.size());
		for (DataUpdate update : updates) {
			log.trace("handle update: id=" + update.getId());
			updateConsumer.recvUpdate(update);
		}
	}
	
	public void newConnectionAvailable(String ip) {
		updateConsumer.newConnectionAvailable(ip);
	}
}
