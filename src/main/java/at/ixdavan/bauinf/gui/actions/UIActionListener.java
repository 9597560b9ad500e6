package at.ixdavan.bauinf.gui.actions;

/**
 * Is told when a UIAction has finished its interaction with the user.
 */
public interface UIActionListener {

	void actionCompleted(UIAction action);
}
