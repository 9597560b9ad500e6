package at.ixdavan.bauinf.gui;

/**
 * Receives the results of a UserInputDevice request; here, entered numbers.
 */
public interface UserInputHandler {

	/**
	 * Is called by the {@link UserInputDevice} implementation, when a valid
	 * number was entered.
	 * 
	 * @param number
	 */
	void processNumber(int number);

}
