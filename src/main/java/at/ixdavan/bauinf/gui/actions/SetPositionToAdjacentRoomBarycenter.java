/*
 * Numbers up to nine adjoining rooms with yellow labels at their polygon barycentres and moves the
 * 2D position to the centre of the room whose number is typed. start fills the room list only when
 * a current position exists and completes at once if it stays empty, so getInputRequest then
 * returns null; otherwise keyType reads the same list, so number n picks rooms[n - 1].
 */
package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.TextLayer;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Numbers the rooms adjoining the current one (at most nine) at their centres; the number of a
 * room moves the current position to its centre.
 */
public class SetPositionToAdjacentRoomBarycenter extends AbstractUIAction {

	private static final Logger log = Logger.getLogger(SetPositionToAdjacentRoomBarycenter.class);

	private static final int MAX_CHOICES = 9;

	private List<XmlRoom> rooms = new ArrayList<XmlRoom>();

	public SetPositionToAdjacentRoomBarycenter() {
		super(GuiCtrl.InputMode.SET_POSITION_TO_ADJACENT_ROOM_BARYCENTER);
	}

	@Override
	protected void start() {
		// restart calls start again on the same instance, so rooms from an earlier run are dropped
		// first.
		rooms.clear();
		if (currentPosition() != null) {
			for (XmlRoom room : CompCtrl.getUserBimIface().getAdjoiningRooms()) {
				// Null entries are skipped, and rooms after the ninth are ignored.
				if (room != null && rooms.size() < MAX_CHOICES) {
					rooms.add(room);
				}
			}
		}
		if (rooms.isEmpty()) {
			log.warn("no adjoining room to choose from");
			complete();
		} else {
			// one layer per number, each with its own background
			for (int i = 1; i <= rooms.size(); i++) {
				// The number is part of the LayerId, so each label gets its own key; a shared id
				// would let put replace the earlier labels.
				TextLayer number = new TextLayer(new LayerId(Integer.toString(i), "Room Selection Numbers"), false, true);
				Vector2D center = rooms.get(i - 1).getPolyBarycentre();
				number.addText(Integer.toString(i), center.x, center.y);
				number.setColor(Color.BLACK);
				number.setBgColor(Color.YELLOW);
				layers.put(number.getId(), number);
			}
			showHint("Adjacent room: " + choices(rooms.size()) + " moves the position to the center of that room");
		}
	}

	@Override
	public InputRequest getInputRequest() {
		return isCompleted() ? null : new NumberRequest(1, rooms.size(), InputRequest.NUMBERS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		// Numbers outside 1 to the room count are ignored, and the action stays open.
		if (number >= 1 && number <= rooms.size()) {
			XmlRoom room = rooms.get(number - 1);
			Vector2D center = room.getPolyBarycentre();
			CompCtrl.getUserBimIface().setCurrentPosition2D(center.x, center.y);
			log.info("position set to the center of room " + room.getLabel());
			complete();
		}
	}
}
