/*
 * Fans each incoming command out to every registered consumer channel, handing it over one
 * consumer at a time. Consumers get a SynchronousQueue from getConsumerChannel and hand it back
 * with release. Each change to the set of channels builds a new array instead of editing the old
 * one. consume therefore copies the array reference and the stopped flag under the lock, then does
 * its blocking puts outside the lock. After each delivery round it wakes one thread, if any,
 * waiting on this object's monitor.
 */
package at.ixdavan.bauinf.player;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import org.apache.log4j.Logger;

public class BlockingDataProviderProxy implements SensorDataProvider, TimedDataConsumer {
	private static final Logger log = Logger.getLogger(BlockingDataProviderProxy.class);

	/**
	 * Never changed in place after it is published, so a copy of the reference taken in consume
	 * stays stable while channels are added, released or dropped by stop.
	 */
	private SynchronousQueue<Command[]>[] consumerChannels;
	private boolean stopped;
	private final SensorId sensorId;
	
	
	@SuppressWarnings("unchecked")
	public BlockingDataProviderProxy(SensorId sensorId) {
		this.consumerChannels = createChannelArray(0);
		this.stopped = false;
		this.sensorId = sensorId;
	}
	

	@Override
	public synchronized BlockingQueue<Command[]> getConsumerChannel() {
		SynchronousQueue<Command[]> channel = new SynchronousQueue<Command[]>();
		int oldSize = consumerChannels.length;
		SynchronousQueue<Command[]>[] newConsumerChannels = createChannelArray(oldSize + 1);
		System.arraycopy(consumerChannels, 0, newConsumerChannels, 0, oldSize);
		newConsumerChannels[oldSize] = channel;
		consumerChannels = newConsumerChannels;
		return channel;
	}
	
	
	@SuppressWarnings("unchecked")
	private SynchronousQueue<Command[]>[] createChannelArray(int size) {
		// A generic array can't be created directly, so a raw array is built and returned as the
		// typed one.
		return new SynchronousQueue[size];
	}
	
	
	/**
	 * Compares by identity, not equals, so only the exact queue handed out counts as registered.
	 */
	private boolean contains(BlockingQueue<Command[]> channel) {
		for (BlockingQueue<Command[]> tmpChannel : consumerChannels) {
			if (tmpChannel == channel) {
				return true;
			}
		}
		return false;
	}
	
	
	
	@Override
	public void stop() {
		// Empties the channel list; consume checks the flag first and then delivers nothing and
		// skips its notify.
		stopped = true;
		this.consumerChannels = createChannelArray(0);
	}
	
	
	@Override
	public SensorId getId() {
		return sensorId;
	}

	
	@Override
	public synchronized void release(BlockingQueue<Command[]> channel) {
		// An unknown or already released channel is ignored, so releasing twice does nothing.
		// Releasing the middle of three channels leaves an array of two in their old order.
		if (!contains(channel)) {
			return;
		}
		assert contains(channel);
		SynchronousQueue<Command[]>[] newConsumerChannels = createChannelArray(consumerChannels.length - 1);
		int currentIndex = 0;
		for (SynchronousQueue<Command[]> tmpChannel : consumerChannels) {
			if (channel != tmpChannel) {
				newConsumerChannels[currentIndex++] = tmpChannel;
			}
		}
		consumerChannels = newConsumerChannels;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public void consume(Object c) {
		// The single command is wrapped in a one-element array, the type the channels carry; a
		// non-Command argument fails here with ClassCastException.
		Command[] data = new Command[] {(Command) c};
		boolean wasStopped;
		SynchronousQueue<Command[]>[] channels;
		synchronized (this) {
			wasStopped = stopped;
			channels = consumerChannels;
		}
		if (!wasStopped) {
			if (channels.length == 0) {
				log.warn("no consumers available");
			} else {
				// Channels are served in registration order, and each put waits for its consumer,
				// so one slow consumer delays all after it.
				for (SynchronousQueue<Command[]> channel : channels) {
					Command[] tmpData = data;
					// tmpData is cleared only after a successful put, so an interrupted put is
					// retried and the element is never skipped for that channel.
					while (tmpData != null) {
						try {
							channel.put(tmpData);
							tmpData = null;
						} catch (InterruptedException e) {
							log.error("waiting should never be interrupted", e);
						}
					}
				}
			}
			synchronized (this) {
				this.notify();
			}
		}
	}

}
