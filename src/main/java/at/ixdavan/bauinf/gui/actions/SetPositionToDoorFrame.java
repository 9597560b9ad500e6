package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.DoorFrameSelectionVisualisation;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Numbers the doors and openings of the current room, nearest first (at most nine); the number of a door sets
 * the current position into its frame.
 */
public class SetPositionToDoorFrame extends AbstractUIAction {

	protected final Logger log = Logger.getLogger(getClass());

	private static final int MAX_CHOICES = 9;

	private List<XmlTransition> doors = new ArrayList<XmlTransition>();

	public SetPositionToDoorFrame() {
		this(GuiCtrl.InputMode.SET_POSITION_TO_DOOR_FRAME);
	}

	protected SetPositionToDoorFrame(GuiCtrl.InputMode inputMode) {
		super(inputMode);
	}

	@Override
	protected void start() {
		doors = findDoors();
		if (doors.size() > MAX_CHOICES) {
			doors = new ArrayList<XmlTransition>(doors.subList(0, MAX_CHOICES));
		}
		if (doors.isEmpty()) {
			log.warn("no door to choose from");
			complete();
		} else {
			layers.putAll(new DoorFrameSelectionVisualisation(doors).getDoorNumberLayerMap());
			showHint(hint(choices(doors.size())));
		}
	}

	/**
	 * @return the doors and openings of the current room, nearest first
	 */
	protected List<XmlTransition> findDoors() {
		final TimestampedPosition pos = currentPosition();
		if (pos == null) {
			return new ArrayList<XmlTransition>();
		}
		// the frames of doors and of openings without a door
		List<XmlTransition> found = CompCtrl.getStaticDataCtrl().getSurroundingDoors(pos, Double.MAX_VALUE, XmlTransition.WITH_DOOR, true);
		found.addAll(CompCtrl.getStaticDataCtrl().getSurroundingDoors(pos, Double.MAX_VALUE, XmlTransition.WITHOUT_DOOR, true));
		Collections.sort(found, new Comparator<XmlTransition>() {
			@Override
			public int compare(XmlTransition t1, XmlTransition t2) {
				return Double.compare(t1.getMinDistance(pos), t2.getMinDistance(pos));
			}
		});
		return found;
	}

	protected String hint(String keys) {
		return "Door frame: " + keys + " sets the position into that door";
	}

	@Override
	public InputRequest getInputRequest() {
		return isCompleted() ? null : new NumberRequest(1, doors.size(), InputRequest.NUMBERS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		if (number >= 1 && number <= doors.size()) {
			useDoor(doors.get(number - 1));
			complete();
		}
	}

	/**
	 * Sets the current position into the frame of the door.
	 */
	protected void useDoor(XmlTransition door) {
		Vector2D center = door.getPolyBarycentre();
		CompCtrl.getUserBimIface().setCurrentPosition2D(center.x, center.y);
		log.info("position set to door " + door.getLabel());
	}
}
