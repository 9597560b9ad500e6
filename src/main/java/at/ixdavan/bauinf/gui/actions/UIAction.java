package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.gui.GuiComponentController;
import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.touch.InputRequest;

import java.util.Map;

/**
 * A user interaction driven by number input, e.g. a manual repositioning. The GuiCtrl restarts
 * it, merges its layers into the view, asks the input device for its request and hands every
 * typed number to keyType. When done, the action tells its listener.
 */
public interface UIAction {

	/**
	 * (Re)starts the action; the listener is told when the action is completed.
	 */
	void restart(GuiComponentController guiCompCtrl, UIActionListener listener);

	/**
	 * The layers the action shows on top of the plan; empty when it shows nothing.
	 */
	Map<LayerId, ? extends Layer> getLayers();

	BIMChangeEvent createChangeEvent();

	/**
	 * @return the input the action waits for, or null if it waits for none
	 */
	InputRequest getInputRequest();

	/**
	 * Processes a number the user entered.
	 */
	void keyType(int number);

	GuiCtrl.InputMode getInputMode();
}
