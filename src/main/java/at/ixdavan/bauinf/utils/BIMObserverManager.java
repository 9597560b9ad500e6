/*
 * Keeps two lists of BIM change listeners and sends events to them, leaving delivery itself to
 * subclasses through notifyListener. Unbound listeners get every event. Bounded listeners carry
 * interest boxes and get an event only when one of those boxes intersects or contains the event's
 * box. Every public method locks this instance, so registration changes and dispatch never
 * interleave.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.BIMChangeListener;
import at.ixdavan.bauinf.event.ObservableBIM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public abstract class BIMObserverManager<E extends BIMChangeEvent> implements ObservableBIM {

	private static final Logger log = Logger.getLogger(BIMObserverManager.class);

	private ArrayList<BIMChangeListener> unboundListeners = new ArrayList<BIMChangeListener>();

	private ArrayList<BoundedListener> boundedListeners = new ArrayList<BoundedListener>();

	/**
	 * Unbound listeners are notified first, in registration order, then each bounded listener
	 * whose boxes overlap changeEvent.getBox().
	 */
	public synchronized void fireChangeEvent(final E changeEvent) {
		Iterator<BIMChangeListener> it = unboundListeners.iterator();
		while (it.hasNext()) {
			BIMChangeListener l = it.next();
			notifyListener(l, changeEvent);
		}

		Iterator<BoundedListener> it2 = boundedListeners.iterator();
		while (it2.hasNext()) {
			BoundedListener l = it2.next();
			if (l.isInterested(changeEvent.getBox())) {
				notifyListener(l.listener, changeEvent);
			}
		}
	}

	protected abstract void notifyListener(BIMChangeListener l, E changeEvent);

	@Override
	public synchronized void addListener(BIMChangeListener l, BoundingBox interestRegion) {
		if (l == null || interestRegion == null)
			throw new NullPointerException();
		// The listener is still added as bounded. The error is only logged, and the new
		// exception's stack trace shows the caller.
		if (unboundListeners.contains(l)) {
			log.error("listener already registered for the whole region", new RuntimeException());
		}

		BoundedListener tmpListener = new BoundedListener(l, interestRegion);
		// indexOf matches by listener identity (see BoundedListener.equals), so a repeat call for
		// the same listener merges the region into its existing entry.
		int i = boundedListeners.indexOf(tmpListener); 
		if (i >= 0) {
			BoundedListener foundListener = boundedListeners.get(i);
			foundListener.addBound(interestRegion);
		} else {
			boundedListeners.add(tmpListener);
		}

	}

	@Override
	public synchronized void addListener(BIMChangeListener l) {
		if (l == null)
			throw new NullPointerException();
		// Clears any bounded entry and any earlier unbound registration, so the listener appears
		// only once in the unbound list.
		removeListener(l, null);
		unboundListeners.remove(l);
		unboundListeners.add(l);
	}

	@Override
	public synchronized List<BoundingBox> getRegisteredRegions(BIMChangeListener l) {
		BoundedListener tmpBoundedListener = new BoundedListener(l);
		List<BoundingBox> tmpBounds = new ArrayList<BoundingBox>();
		int i = boundedListeners.indexOf(tmpBoundedListener);
		if (i >= 0) {
			boundedListeners.get(i)
					.getBounds(tmpBounds);
		}
		// Unbound or unknown listeners, and bounded ones with no boxes left, are reported as
		// covering MAX_BOUNDS.
		if (tmpBounds.size() <= 0)
			tmpBounds.add(BoundingBox.MAX_BOUNDS);
		return tmpBounds;
	}

	@Override
	public synchronized void removeListener(BIMChangeListener l, BoundingBox interestRegion) {
		BoundedListener tmpListener = new BoundedListener(l);
		int i = boundedListeners.indexOf(tmpListener);
		if (i >= 0) {
			if (interestRegion == null) {
				boundedListeners.remove(i);
			} else {
				BoundedListener foundListener = boundedListeners.get(i);
				// BoundingBox does not override equals, so only the same stored box instance
				// matches, and a box that addBound dropped earlier is not found. An entry whose
				// last box is removed stays in the list with no boxes.
				if (!foundListener.removeBound(interestRegion))
					log.info("could not remove interest region: Did not exist!");
			}
		} else {
			// Reached only when no bounded entry exists, so a listener in both lists loses its
			// bounded entry first and its unbound one only on a second call.
			unboundListeners.remove(l);
		}


	}

	private static class BoundedListener {
		private ArrayList<BoundingBox> bounds = new ArrayList<BoundingBox>();
		private final BIMChangeListener listener;

		public BoundedListener(BIMChangeListener l) {
			super();
			listener = l;
		}

		public BoundedListener(BIMChangeListener l, BoundingBox b) {
			this(l);
			bounds.add(b);
		}

		public boolean removeBound(BoundingBox bound) {
			return bounds.remove(bound);
		}

		public List<BoundingBox> getBounds(List<BoundingBox> list) {
			list.addAll(bounds);
			return list;
		}

		/**
		 * Keeps nested boxes out of the list: a new box inside a stored one is ignored, and stored
		 * boxes inside the new one are removed before it is appended. Example: with [0,10] stored
		 * on every axis, adding [2,3] changes nothing, while adding [-1,11] replaces it.
		 */
		public void addBound(BoundingBox bound) {
			ListIterator<BoundingBox> it = bounds.listIterator();
			while (it.hasNext()) {
				BoundingBox tmpBox = it.next();
				if (tmpBox.contains(bound)) {
					return;
				} else if (bound.contains(tmpBox)) {
					it.remove();
				}
			}
			bounds.add(bound);
		}

		public boolean isInterested(final double evX, final double evY, final double evZ) {
			ListIterator<BoundingBox> it = bounds.listIterator();
			while (it.hasNext()) {
				BoundingBox tmpBox = it.next();
				if (tmpBox.contains(evX, evY, evZ))
					return true;
			}
			return false;
		}

		public boolean isInterested(final BoundingBox eventBound) {
			ListIterator<BoundingBox> it = bounds.listIterator();
			while (it.hasNext()) {
				BoundingBox tmpBox = it.next();
				if (tmpBox.intersectsOrContains(eventBound))
					return true;
			}
			return false;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof BoundedListener) {
				BoundedListener other = (BoundedListener) o;
				return other.listener == listener;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}

}
