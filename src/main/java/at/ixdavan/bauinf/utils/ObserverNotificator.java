package at.ixdavan.bauinf.utils;

/**
 * Calls the right method of one observer of type <code>T</code> for an
 * event that {@link ObserverManager2} hands on with its parameters.
 *
 * @param <T> type of the observers
 */
public interface ObserverNotificator<T> {

	public void notify(T observer, Object... params);

}
