package at.ixdavan.bauinf.gui.touch;

import java.io.Serializable;

/**
 * An interface to implement other recognizable requests. Also the positions of the panels are
 * defined here.
 */
public interface InputRequest extends Serializable {

	/**
	 * the main panel with the minus, OK and plus buttons
	 */
	public static final int MAIN_PANEL_POSITION = 3;

	/**
	 * the map panel
	 */
	public static final int MAP_PANEL_POSITION = 2;

	/**
	 * the quadrants panel
	 */
	public static final int QUADRANTS_PANEL_POSITION = 1;

	/**
	 * the numbers panel
	 */
	public static final int NUMBERS_PANEL_POSITION = 0;

	/**
	 * Method to receive input mode from the request.
	 * 
	 * @return int the mode associated with the request.
	 */
	int getInputMode();

}
