package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.DoorFrameSelectionVisualisation;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * After a room change the user tells which door was actually used: the doors are numbered, and
 * the chosen one replaces the door the positions went through.
 */
public class SetPositionToUsedDoor extends AbstractUIAction {

	private static final Logger log = Logger.getLogger(SetPositionToUsedDoor.class);

	/**
	 * doors within this distance (m) of the last position in the previous room are offered
	 */
	private static final double ALTERNATIVE_DOOR_RADIUS = 5.0;

	private static final int MAX_CHOICES = 9;

	private final List<XmlTransition> givenDoors;
	private List<XmlTransition> doors = new ArrayList<XmlTransition>();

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
	protected void start() {
		if (givenDoors != null) {
			doors = new ArrayList<XmlTransition>(givenDoors);
		} else if (currentPosition() != null && CompCtrl.getStaticDataCtrl().getCurrentRoom() != null) {
			doors = CompCtrl.getUserBimIface().getAlternativeTransitions(ALTERNATIVE_DOOR_RADIUS);
		}
		if (doors.size() > MAX_CHOICES) {
			doors = new ArrayList<XmlTransition>(doors.subList(0, MAX_CHOICES));
		}
		if (doors.isEmpty()) {
			log.warn("no door of the previous room to choose from");
			complete();
		} else {
			layers.putAll(new DoorFrameSelectionVisualisation(doors).getDoorNumberLayerMap());
			showHint("Used door: " + choices(doors.size()) + " tells which door you came through");
		}
	}

	@Override
	public InputRequest getInputRequest() {
		return isCompleted() ? null : new NumberRequest(1, doors.size(), InputRequest.NUMBERS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		if (number >= 1 && number <= doors.size()) {
			XmlTransition door = doors.get(number - 1);
			CompCtrl.getUserBimIface().changeUsedTransition(door);
			log.info("used door changed to " + door.getLabel());
			complete();
		}
	}
}
