package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.util.ArrayList;
import java.util.List;

/**
 * After a room change the user tells which door was actually used: the doors are numbered, and
 * the chosen one replaces the door the positions went through.
 */
public class SetPositionToUsedDoor extends SetPositionToDoorFrame {

	/**
	 * doors within this distance (m) of the last position in the previous room are offered
	 */
	private static final double ALTERNATIVE_DOOR_RADIUS = 5.0;

	private final List<XmlTransition> givenDoors;

	/**
	 * Offers the doors around the last position in the previous room.
	 */
	public SetPositionToUsedDoor() {
		this(null);
	}

	/**
	 * Offers the given doors.
	 */
	public SetPositionToUsedDoor(List<XmlTransition> doors) {
		super(GuiCtrl.InputMode.SET_POSITION_TO_USED_DOOR);
		this.givenDoors = doors;
	}

	@Override
	protected List<XmlTransition> findDoors() {
		if (givenDoors != null) {
			return new ArrayList<XmlTransition>(givenDoors);
		} else if (currentPosition() != null && CompCtrl.getStaticDataCtrl().getCurrentRoom() != null) {
			return CompCtrl.getUserBimIface().getAlternativeTransitions(ALTERNATIVE_DOOR_RADIUS);
		}
		return new ArrayList<XmlTransition>();
	}

	@Override
	protected String hint(String keys) {
		return "Used door: " + keys + " tells which door you came through";
	}

	@Override
	protected void useDoor(XmlTransition door) {
		CompCtrl.getUserBimIface().changeUsedTransition(door);
		log.info("used door changed to " + door.getLabel());
	}
}
