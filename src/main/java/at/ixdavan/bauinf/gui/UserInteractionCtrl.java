package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * This interface allows one to notify the user as if he would be the object
 * getting notified.
 * 
 */
public interface UserInteractionCtrl {

	/**
	 * Called when the user's position moves from oldRoom into newRoom.
	 */
	public void roomChanged(XmlRoom oldRoom, XmlRoom newRoom);

	public void updateInaccuratePosition(TimestampedPosition newInaccuratePosition);

	public void resetCurrentPosition(TimestampedPosition resetPos);

}
