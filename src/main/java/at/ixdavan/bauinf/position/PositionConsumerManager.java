/*
 * Observer list of position consumers. updateAll passes the source and the position as two
 * parameters. ConsumerNotificator unpacks them in that order and calls update on each consumer.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

public class PositionConsumerManager extends ObserverManager2<PositionConsumer> {

	public PositionConsumerManager() {
		super(new ConsumerNotificator());
	}
	
	
	public void updateAll(PositionProvider src, TimestampedPosition p) {
		super.notifyAll(src, p);
	}
	
	
	private static class ConsumerNotificator implements ObserverNotificator<PositionConsumer> {

		@Override
		public void notify(PositionConsumer observer, Object... params) {
			// Parameter order must match updateAll: the source first, then the position.
			assert params.length == 2;
			PositionProvider src = (PositionProvider) params[0];
			TimestampedPosition p = (TimestampedPosition) params[1];
			observer.update(src, p);
		}
		
	}
	
}
