package at.ixdavan.bauinf.gui;

/**
 * Class that if asked, can interpret a user input given by a {@link UserInputDevice} implementation.
 * 
 */
public class UserInputInterpreter {

	
	/**
	 * Interprets a typed number. Currently does nothing.
	 * 
	 * @param typedNumber
	 */
	public void processNumber(int typedNumber) {
	}

}
