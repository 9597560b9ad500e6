/*
 * Adapts java.util.Observable to typed observers: each observer is wrapped in an ObserverWrapper
 * registered with the base class, and every notification casts the event to E before forwarding it
 * to the wrapped observer's notify.
 */
package at.ixdavan.bauinf.utils;

import java.util.Observable;

/**
 *
 * @param <O> an observerType
 * @param <E> an eventType
 */
public class ObserverManager<O extends Observer<E>,E> extends Observable {
	
	public void addObserver(final O o) {
		super.addObserver(new ObserverWrapper(o));
	}
	
	public void deleteObserver(final O o) {
		// A fresh wrapper still removes the registered one, because wrapper equality compares the
		// wrapped observers.
		super.deleteObserver(new ObserverWrapper(o));
	}
	
	@Override
	public void notifyObservers(final Object event) {
		notifyAll((E)event);
	}
	
	public void notifyAll(final E event) {
		// Observable skips notification unless the changed flag is set first.
		super.setChanged();
		super.notifyObservers(event);
	}
	
	private class ObserverWrapper implements java.util.Observer {
		
		private final O observer;
		
		public ObserverWrapper(final O observer) {
			this.observer = observer;
		}

		@Override
		public void update(final Observable o, final Object arg) {
			observer.notify((E)arg);
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof ObserverManager.ObserverWrapper ? ((ObserverWrapper)o).observer.equals(observer) : false;
		}
		
	}
}
