package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;

import java.util.List;

/**
 * Callback that receives a batch of DataUpdate objects decoded from incoming data.
 */
public interface IncommingDataHandler {
	
	/**
	 * handles the incomming data
	 * @param updates
	 */
	public void handleData(List<DataUpdate> updates);

}
