package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;

/**
 * interface implemented by other classes that process received updates
 */
public interface UpdateConsumer {
	
	public void recvUpdate(DataUpdate du);

	/**
	 * Receives the IP of a neighbor whose connection just became available.
	 */
	public void newConnectionAvailable(String ip);
}
