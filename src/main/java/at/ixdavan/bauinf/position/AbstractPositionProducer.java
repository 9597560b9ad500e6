/*
 * Base for position producers that keeps a list of position consumers and a track. The track is
 * built from this producer and IdUtil.DEVICE_ID. Subclasses report each new position through
 * updateTrackAndConsumers, which notifies every registered consumer with this producer as the
 * source.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.IdUtil;

public abstract class AbstractPositionProducer implements PositionProducer {
	private final PositionConsumerManager consumers;
	private final PositionTrack track;
	
	
	public AbstractPositionProducer() {
		this.consumers = new PositionConsumerManager();
		this.track = new PositionTrack(this, IdUtil.DEVICE_ID);
	}
	
	
	protected void updateTrackAndConsumers(TimestampedPosition p) {
		consumers.updateAll(this, p);
	}
	
	
	/**
	 * Lets subclasses notify consumers directly.
	 */
	protected PositionConsumerManager getConsumerManager() {
		return consumers;
	}
	
	
	@Override
	public void addPositionConsumer(PositionConsumer c) {
		consumers.add(c);
	}
	

	@Override
	public void removePositionConsumer(PositionConsumer c) {
		consumers.remove(c);
	}
	
	
	@Override
	public PositionTrack getTrack() {
		return track;
	}

}
