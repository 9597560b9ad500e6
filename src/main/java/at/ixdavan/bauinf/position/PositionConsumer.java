package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * A PositionConsumer is given every new position of the providers it is registered with.
 */
public interface PositionConsumer {

	public void update(PositionProvider src, TimestampedPosition p);

}
