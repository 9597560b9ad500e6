package at.ixdavan.bauinf.utils;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Mirrors the queue in a TreeSet for log N contains. Elements must be Comparable.
 */
public class DroppingHashedQueue<T> extends DroppingQueue<T> {

    private static final Logger log = Logger.getLogger(DroppingHashedQueue.class);

    private Set<T> valueHash;

    /**
     * @param capacity: the max size of the queue
     */
    public DroppingHashedQueue(int capacity) {
        super(capacity);
        // The super constructor does not create valueHash, so reset must run here.
        reset();
    }

    /**
     * looks up contained objects in the sorted value set instead of searching the queue linearly
     */
    @Override
    public boolean contains(T elem) {
        return valueHash.contains(elem);
    }

    /**
     * returns the discarded element
     */
    @Override
    public T add(T elem) {
        T discarded;
        // Locks on queue so the set and the queue change together.
        synchronized (queue) {
            discarded = super.add(elem);
            if (discarded != null && !super.contains(discarded))
                valueHash.remove(discarded);
            valueHash.add(elem);
        }
        return discarded;
    }

    @Override
    public T remove() {
        T removed;

        synchronized (queue) {
            removed = super.remove();
            if (removed != null && !super.contains(removed))
                valueHash.remove(removed);
        }
        return removed;
    }

    @Override
    public void reset() {
        synchronized (queue) {
            super.reset();

            // the tree set implementation has log N get and set
            // the containing elements need to have a defined order (Comparable)
            valueHash = Collections.synchronizedSortedSet(new TreeSet<T>());
        }
        log.debug("queue resetted");
    }

}
