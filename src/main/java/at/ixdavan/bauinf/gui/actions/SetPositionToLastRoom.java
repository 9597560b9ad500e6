package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;
import at.ixdavan.bauinf.utils.CompCtrl;

import org.apache.log4j.Logger;

/**
 * Sends the position back into the room visited before the current one: typing 1 to 9 tells how
 * many metres back along the route through that room it is put.
 */
public class SetPositionToLastRoom extends AbstractUIAction {

	private static final Logger log = Logger.getLogger(SetPositionToLastRoom.class);

	public SetPositionToLastRoom() {
		super(GuiCtrl.InputMode.SET_POSITION_TO_LAST_ROOM);
	}

	@Override
	protected void start() {
		if (currentPosition() == null) {
			log.warn("no position yet: there is no last room");
			complete();
		} else {
			showHint("Last room: 1-9 = metres back into the room before this one");
		}
	}

	@Override
	public InputRequest getInputRequest() {
		return isCompleted() ? null : new NumberRequest(1, 9, InputRequest.NUMBERS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		double distance = CompCtrl.getUserBimIface().resetToPreviousRoom(number);
		if (distance < 0) {
			log.warn("no position in another room found in the position history");
		}
		complete();
	}
}
