package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;

import java.util.List;

/**
 * Provides an interface for user actions,
 * which cause a manipulation, e.g., the change of the
 * D-Stick calibration or the position in the BIM.
 * 
 * Note that this is placed in the plausibility module to avoid module dependency.
 */
public interface UserBIMInterface {

	/** 
	 * Gets a collection of alternative transitions,
	 * usually caused by the user manually choosing an alternative transition.
	 * Special transitions are modeled as a transition to the SPECIAL_ROOM.
	 * @return 
	 *		alternative transitions and special transitions for the hypothesis which has choosen
	 *		this transition
	 */
	public List<XmlTransition> getAlternativeTransitions(double yaw);
	
	/**
	 * Accepts the given alternative transition and re-rotates the hypotheses.
	 */
	public void changeUsedTransition(XmlTransition t);
	
	/**
	 * A kind of backtracking that reverts the last hypothesis on the current path, 
	 * and restarts the "virtual pedestrian" with a position facing the center of the 
	 * room where this happened.
	 * @param currentYaw 
	 * 		The current yaw of the hypothesis choosen to be the best one.
	 * @return  
	 * 		The yaw of the way back to the given position, starting at the last
	 * 		reliable position
	 */
	public double resetToPreviousRoom(double currentYaw);
	
	/** 
	 * The virtual pedestrian gets a new position, facing the center of the room.
	 */
	public void goToRoomCenter();
	
	/**
	 * @param numberSinceLastChoice the number of steps (from start of navigation or since the last choice)
	 */
	public void goBackOnCoveredRoute(int numberSinceLastChoice);

	/**
	 * Arguments are in the order latitude, longitude, altitude.
	 */
	public void setOriginTo(double latitude, double longitude, double altitude);

	public void setCurrentPosition(double x, double y, double elevation);

	/**
	 * Same as setCurrentPosition, but without an elevation value.
	 */
	public void setCurrentPosition2D(double x, double y);
	
	public List<XmlRoom> getAdjoiningRooms();
	
	/**
	 * Interface fields are implicitly public static final; 0.001 s is 1 ms.
	 */
	public final double MINIMAL_TIME_DELTA = 0.001;	// s
	
}
