/*
 * Pairs a timestamp with a payload and the consumer that should receive it. Player schedules by
 * getTime and calls passDataToConsumer when the element is due.
 */
package at.ixdavan.bauinf.player;

public class TimedData {
	private long time;
	private final Object data;
	private TimedDataConsumer consumer;
	
	public TimedData(long time, Object data, TimedDataConsumer consumer) {
		this.time = time;
		this.data = data;
		this.consumer = consumer;
	}
	
	public TimedData(long time, Object data) {
		// Without a consumer the payload goes to DUMMY and is dropped.
		this(time, data, TimedDataConsumer.DUMMY);
	}
		
	/**
	 * adjusts the time only, leaves data unchanged
	 * 
	 * @param time
	 */
	public void changeTime(long time) {
		this.time = time;
	}
	
	public void setConsumer(TimedDataConsumer consumer) {
		this.consumer = consumer;
	}
	
	public long getTime() {
		return time;
	}
	
	public Object getData() {
		return data;
	}
	
	public void passDataToConsumer() {
		// Uses whatever consumer setConsumer last set, so it can be set after parsing and before
		// play-back.
		consumer.consume(data);
	}
	
}
