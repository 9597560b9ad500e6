package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;

/**
 * The action shown while no other one runs: lists the repositioning actions, and a number starts
 * the one listed under it, so they can be chosen by keys, the remote button pad or speech too.
 */
public class MenuLogic extends AbstractUIAction {

	private static final String MENU_TEXT = "Reposition: 1 grid, 2 quadrants, 3 door frame, 4 used door,\n"
			+ "5 room center, 6 adjacent room, 7 last room, 8 back on covered route";

	public MenuLogic() {
		super(GuiCtrl.InputMode.MENU);
	}

	@Override
	protected void start() {
		showHint(MENU_TEXT);
	}

	@Override
	public InputRequest getInputRequest() {
		return new NumberRequest(1, 8, InputRequest.NUMBERS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		GuiCtrl guiCtrl = guiCompCtrl.getGuiCtrl();
		switch (number) {
			case 1:
				guiCtrl.setPositionWithGrid();
				break;
			case 2:
				guiCtrl.setPositionWithQuadrants();
				break;
			case 3:
				guiCtrl.setPositionToDoorFrame();
				break;
			case 4:
				guiCtrl.setPositionToUsedDoor();
				break;
			case 5:
				guiCtrl.setPositionToCurrentRoomCenter();
				break;
			case 6:
				guiCtrl.setPositionToAdjacentRoomCenter();
				break;
			case 7:
				guiCtrl.setPositionToLastRoom();
				break;
			case 8:
				guiCtrl.repositionUsingCoveredRoute();
				break;
			default:
				// not offered
		}
	}
}
