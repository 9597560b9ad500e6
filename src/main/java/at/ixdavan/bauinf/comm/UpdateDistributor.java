package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;

/**
 * interface of class that can send updates via network to other vtool nodes
 */
public interface UpdateDistributor {

	public void distributeUpdate(DataUpdate du);

	/**
	 * Returns whether the update was passed on for sending to ip.
	 */
	public boolean send(DataUpdate data, String ip);
}
