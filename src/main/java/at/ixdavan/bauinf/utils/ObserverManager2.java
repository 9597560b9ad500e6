package at.ixdavan.bauinf.utils;

import java.util.Vector;

/**
 * Manages registered observers.
 *
 */
public class ObserverManager2<ObserverType> {
  private final ObserverNotificator<ObserverType> notificator;
  private final Vector<ObserverType> observers;
  /**
   * notifyAll iterates this snapshot. Observers added or removed while a notification runs
   * therefore only affect the next notification.
   */
  private ObserverType[] immutableObservers;

  /**
   * Creates ObserverManager with a given notificator. A notificator is used
   * when the observers are notified.
   *
   * @param notificator Notificator of all observers.
   */
  public ObserverManager2(final ObserverNotificator<ObserverType> notificator) {
    this.notificator = notificator;
    this.observers = new Vector<ObserverType>();
    // Starting with an empty snapshot lets notifyAll run on a new manager without any observers.
    updateImmutableCopy();
  }

  /**
   *
   * Notifies (calls the method) all observers (using the notificator). The given
   * object arguments must meet the signature of the called method.
   *
   * @param params The parameters of the updates the signature of the notifier
   * call back it thus:
   * <code>update(final EventName event, final Object...args)</code>
   */
  public void notifyAll(final Object ... params) {
    for (ObserverType observer : this.immutableObservers) {
      this.notificator.notify(observer, params);
    }
  }

  /**
   * Adds an observer to this manager.
   *
   * @param o the observer.
   * @return <code>true</code> if o was added, <code>false</code> if it
   * was already contained in this manager.
   */
  public boolean add(final ObserverType o) {
    boolean added = false;
    // Holding the lock keeps the contains check and the add together. Duplicates are detected with
    // equals.
    synchronized (this.observers) {
      if (!this.observers.contains(o)) {
        this.observers.add(o);
        updateImmutableCopy();
        added = true;
      }
      return added;
    }
  }

  /**
   * Removes an obsevers from this manager.
   *
   * @param o the observer
   * @return <code>true</code> if o was contained anyhow in this manager,
   * <code>false</code> otherwise.
   */
  public boolean remove(final ObserverType o) {
    synchronized (this.observers) {
      final boolean removed = this.observers.remove(o);
      updateImmutableCopy();
      return removed;
    }
  }

  /**
   * Removes all observers from this manager.
   */
  public void removeAll() {
    synchronized (this.observers) {
      this.observers.clear();
      updateImmutableCopy();
    }
  }

  @SuppressWarnings("unchecked")
  private void updateImmutableCopy() {
    // This is an Object[] cast to ObserverType[], which works because of erasure. Presizing it
    // lets toArray fill it in place.
    final ObserverType[] consumerCopy = (ObserverType[]) new Object[this.observers.size()];
    this.immutableObservers = this.observers.toArray(consumerCopy);
  }
}
