package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.gui.touch.InputRequest;

/**
 * Interface for the root class of all user input devices. e.g. a touch screen
 * which delivers finger positions, a speech recognition device or something
 * else. The user input device can have different capabilities and is primarily
 * used by this application to process user inputs and to deliver results back
 * to the user.
 * 
 */
public interface UserInputDevice {

	/**
	 * Instructs the device to obtain user input according to the given request.
	 * When input is obtained it returns the results to the given handler.
	 * 
	 * @param handler
	 * @param request
	 */
	void getInput(UserInputHandler handler, InputRequest request);

}
