package at.ixdavan.bauinf.sensor;

import java.util.concurrent.BlockingQueue;

/**
 * <p>Unifies all data that is sampled in way like delivering
 * {@link Command}s.</p>
 * <p>The basic approach is a producer-consumer relation between
 * this object and the one reading the data. This reading object should listen to
 * the events via {@link AbstractSensorAgent#getConsumerChannel()} and forward these to
 * one (or more) parsers. The processed result then can be logged and or
 * visualized.</p>
 */
public interface SensorDataProvider {
	
	/**
	 * Returns an id identifying this sensor.
	 * @return unique id
	 */
	public SensorId getId();

	/**
	 * Stops receiving samples from this provider.
	 */
	public void stop();
	
	/**
	 * <p>Returns the queue other sources like threads can use to take the new
	 * samples.</p> 
	 * @return queue that will be filled with sampled data
	 */
	public BlockingQueue<Command[]> getConsumerChannel();
	
	/**
	 * <p>Signals that caller no longer reads the samples from the providers
	 * {@link #getConsumerChannel()}</p>
	 * @param in the queue that is no longer read
	 */
	public void release(BlockingQueue<Command[]> in);
}
