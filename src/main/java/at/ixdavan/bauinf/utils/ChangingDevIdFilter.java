/*
 * Wraps each corrected position in a PositionUpdate and hands it to the PositionCtrl. Each
 * update's id is built from the position's timestamp and a device id that starts at
 * IdUtil.DEVICE_ID. increaseId and setCurrentDevId change the device id used for every later
 * update, while updates already passed on keep theirs.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.plausibility.CorrectedPositionConsumer;
import at.ixdavan.bauinf.sync.update.PositionUpdate;

import org.apache.log4j.Logger;

public class ChangingDevIdFilter implements CorrectedPositionConsumer {

	private static final Logger log = Logger.getLogger(ChangingDevIdFilter.class);
	
	private int currentDeviceId = IdUtil.DEVICE_ID;
	
	private PositionCtrl posCtrl;
	
	public ChangingDevIdFilter(PositionCtrl posCtrl) {
		this.posCtrl = posCtrl;
	}
	
	@Override
	public void currentPosition(CorrectedPosition p) {
		final PositionUpdate posUpdate = new PositionUpdate(IdUtil.createId(p.timestamp, currentDeviceId), p);
		
		log.trace("new local position: " + posUpdate.toString());
		posCtrl.addPosition(posUpdate);
	}

	public int getCurrentDevId() {
		return this.currentDeviceId;
	}
	
	public void setCurrentDevId(int id) {
		this.currentDeviceId = id;
	}
	
	public void increaseId() {
		this.currentDeviceId++;
		log.debug("changed device ID to: " + this.currentDeviceId);
	}
	
}
