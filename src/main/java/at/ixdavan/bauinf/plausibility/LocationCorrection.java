package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import org.apache.log4j.Logger;

/**
 * Translates positions by a correction vector.
 */
public class LocationCorrection extends AbstractPositionProducer implements PositionConsumer {
	private static final Logger log = Logger.getLogger(LocationCorrection.class);
	
	/**
	 * null means no offset; a zero vector is stored as null so transform can skip the addition.
	 */
	private Vector3D translation = null;
	private String name = "Location Correction";
	private final PositionProvider provider;
	
	// region constructors
	// ------------------------------------------------------------------------------------------
	
	public LocationCorrection(PositionProvider provider) {
		// With a null provider, this is used only through transform.
		this.provider = provider;
		if (provider != null) {
			provider.addPositionConsumer(this);
			log.debug("added " + getName() + " as consumer to " + provider.getName());
		}
	}

	// endregion
	// ------------------------------------------------------------------------------------------
	// region public api
	// ------------------------------------------------------------------------------------------
	
	@Override
	public String getDescription() {
		return getName();
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void stop() {
		if (provider != null) {
			provider.removePositionConsumer(this);
		}
	}

	@Override
	public void update(PositionProvider src, TimestampedPosition p) {
		updateTrackAndConsumers(transform(p, null));
	}
	
	// endregion
	// ------------------------------------------------------------------------------------------
	// region non-listener api
	// ------------------------------------------------------------------------------------------
	
	/**
	 * @return vector revealing the offset between the mobile agents origin and the world coordinates origin
	 */
	public Vector3D getTranslation() {
		// When an offset is set, this returns the stored vector itself, so changing the returned
		// vector changes the offset.
		return (translation != null) ? translation : new Vector3D();
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @param v vector revealing the offset between the mobile agents origin and the world coordinates origin
	 */
	public void setTranslation(Vector3D v) {
		// Exact zero test: only an all-zero vector clears the offset, however small the other
		// values are.
		if (v.x == 0 && v.y == 0 && v.z == 0)
			translation = null;
		else 
			translation = new Vector3D(v);
	}
	
	/**
	 * @param target where we are (in world coordinates)
	 * @param actual where we are (in agent coordinates)
	 */
	public void setTranslation(Vector3D target, Vector3D actual) {
		// Example: target (10,5,0) and actual (2,1,0) give an offset of (8,4,0), so transforming
		// actual yields target.
		setTranslation(target.createSubtracted(actual));
	}
	
	public TimestampedPosition transform(TimestampedPosition srcPosition, TimestampedPosition dstPosition) {
		// prepare result
		TimestampedPosition position;
		if (dstPosition != null) {
			position = dstPosition;
		} else {
			position = new TimestampedPosition();
		}
		// Copies the source before adding, which allows the source and destination to be the same
		// object.
		position.setTo(srcPosition);
		
		// compute result
		if (translation != null) {
			position.add(translation);
		}
		
		return position;
	}
	// endregion
	// ------------------------------------------------------------------------------------------
}
