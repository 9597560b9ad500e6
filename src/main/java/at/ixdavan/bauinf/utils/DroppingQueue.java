package at.ixdavan.bauinf.utils;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * this class implements a simple dropping fifo queue with fixed length. If the queue is full when a new
 * element is added, the oldest element in the queue is removed and returned.
 */

public class DroppingQueue<T> {

	private static final Logger log = Logger.getLogger(DroppingQueue.class);
	protected int capacity;

	protected ArrayBlockingQueue<T> queue;

	/**
	 * ArrayBlockingQueue rejects a capacity below 1.
	 */
	public DroppingQueue(int capacity) {
		this.capacity=capacity;
		this.queue = new ArrayBlockingQueue<T>(capacity);
	}

	public boolean contains(T elem) {
		return queue.contains(elem);
	}

	public int size() {
		return queue.size();
	}

	public int capacity() {
		return this.capacity;
	}

	public T peek() {
		return queue.peek();
	}

	/**
	 * When full, the oldest element is polled first and returned; otherwise the result is null. A
	 * null elem makes offer throw.
	 */
	public T add(T elem) {
		T discarded = null;
		synchronized (queue) {
			if (queue.remainingCapacity() < 1) {
				discarded = queue.poll();
				log.debug("queue overflow, element discarded");
			}
			// offer will never block due to the list full condition
			queue.offer(elem);
		}
		return discarded;
	}

	// not synchronized

	public T remove() {
		return queue.poll();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * Empties the queue in place, keeping its capacity; queued elements are dropped.
	 */
	public void reset() {
		synchronized (queue) {
			queue.clear();
		}
		log.debug("queue resetted");
	}
}
