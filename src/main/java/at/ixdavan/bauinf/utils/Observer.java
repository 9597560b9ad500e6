package at.ixdavan.bauinf.utils;

/**
 * An observer that is told about each event of type <code>E</code>,
 * as {@link ObserverManager} delivers them.
 *
 * @param <E> type of the events
 */
public interface Observer<E> {

	public void notify(E event);

}
