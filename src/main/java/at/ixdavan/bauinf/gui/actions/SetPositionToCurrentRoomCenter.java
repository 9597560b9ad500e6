/*
 * Marks the barycentre of the current room with a yellow 1, and when 1 is typed asks the user BIM
 * interface to move the position to the room centre. If no current room is known, start completes
 * at once and getInputRequest returns null.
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

import org.apache.log4j.Logger;

/**
 * Marks the centre of the current room with 1; typing 1 moves the position there.
 */
public class SetPositionToCurrentRoomCenter extends AbstractUIAction {

	private static final Logger log = Logger.getLogger(SetPositionToCurrentRoomCenter.class);

	public SetPositionToCurrentRoomCenter() {
		super(GuiCtrl.InputMode.SET_POSITION_TO_CURRENT_ROOM_BARYCENTER);
	}

	@Override
	protected void start() {
		XmlRoom room = CompCtrl.getStaticDataCtrl().getCurrentRoom();
		if (room == null) {
			log.warn("not inside a room: cannot go to the room center");
			complete();
		} else {
			// This uses the same layer name as the adjacent-room labels, but the number part of
			// the LayerId is null because only one label is shown.
			TextLayer mark = new TextLayer(new LayerId(null, "Room Selection Numbers"), false, true);
			Vector2D center = room.getPolyBarycentre();
			mark.addText("1", center.x, center.y);
			mark.setColor(Color.BLACK);
			mark.setBgColor(Color.YELLOW);
			layers.put(mark.getId(), mark);
			showHint("Room center: 1 moves the position to the center of " + room.getLabel());
		}
	}

	@Override
	public InputRequest getInputRequest() {
		return isCompleted() ? null : new NumberRequest(1, 1, InputRequest.NUMBERS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		// Any other number is ignored, and the action stays open.
		if (number == 1) {
			CompCtrl.getUserBimIface().goToRoomCenter();
			complete();
		}
	}
}
