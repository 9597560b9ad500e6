package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import org.apache.log4j.Logger;

/**
 * Rotates positions, considering a "correction angle".
 * The real-world value should be given in the constructor. 
 * @see #setCorrectionAngle(double)
 */
public class HeadingCorrection extends AbstractPositionProducer implements PositionConsumer {
	private static final Logger log = Logger.getLogger(HeadingCorrection.class);

	private String name = "Heading Correction";
	private Vector2D lastOriginalPosition = new Vector2D();
	private Vector2D lastRotatedPosition = new Vector2D();
	private Correction correction = new Correction(0);
	private final PositionProvider provider;
	
	// region constructors
	// ------------------------------------------------------------------------------------------
	
	/**
	 * @param firstAnchor position taken as starting point of the agent
	 */
	public HeadingCorrection(Vector2D firstAnchor) {
		this(firstAnchor, 0, null);
	}
	
	/**
	 * @param firstAnchor position taken as starting point of the agent
	 * @param angle initial correction angle
	 * @param provider provider
	 */
	public HeadingCorrection(Vector2D firstAnchor, double angle, PositionProvider provider) {
		// Both anchors start equal, so the first output continues from the anchor itself.
		lastOriginalPosition = new Vector2D(firstAnchor);
		lastRotatedPosition = new Vector2D(firstAnchor);
		correction = new Correction(angle);
		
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
		// With no provider there is nothing to unregister.
		if (provider != null) {
			provider.removePositionConsumer(this);
		}
	}

	@Override
	public void update(PositionProvider src, TimestampedPosition p) {
		updateTrackAndConsumers(nextPosition(p, null));
	}

	// endregion
	// ------------------------------------------------------------------------------------------
	// region non-listener api
	// ------------------------------------------------------------------------------------------
	
	public void setName(String name) {
		this.name = name;
	}

	public TimestampedPosition nextPosition(TimestampedPosition srcPosition, TimestampedPosition dstPosition) {
		// prepare result
		TimestampedPosition position;
		if (dstPosition != null) {
			position = dstPosition;
		} else {
			position = new TimestampedPosition();
		}
		position.setTo(srcPosition);
		
		// compute result
		if (correction.ANGLE != 0 || !this.lastOriginalPosition.equals(this.lastRotatedPosition)) {
			// Displacement since the last raw position. Example: anchor (0,0), src (3,4) gives
			// length 5, and rotation keeps that length.
			Vector2D rotated = srcPosition.asVector2D().subtract(this.lastOriginalPosition);
			// Rotated in place into the same vector.
			rotated = correction.ROTATION_MATRIX.transform(rotated, rotated);
			rotated.add(this.lastRotatedPosition);
			position.setXYTo(rotated.x, rotated.y);
		}
		// Both anchors move on every call, even unrotated ones, so a later angle change bends only
		// the path from here on.
		lastOriginalPosition.setTo(srcPosition.x, srcPosition.y);
		lastRotatedPosition.setTo(position.x, position.y);
		
		return position;
	}
	
	public void setCorrectionAngle(double correctionAngle) {
		// Affects only positions from the next call; outputs already produced keep their old
		// rotation.
		correction = new Correction(correctionAngle);
	}
	
	public double getCorrectionAngle() {
		return correction.ANGLE;
	}
	
	// endregion
	// ------------------------------------------------------------------------------------------
	
	private static class Correction {
		/** In degrees */
		public final double ANGLE;
		public final Matrix3x3 ROTATION_MATRIX;

		/**
		 * @param angle in degrees (positive value results in rotation of measured directions so actual directions are found)
		 */
		public Correction(double angle) {
			this.ANGLE = angle;
			// An angle of exactly 0 uses the identity matrix, so no trigonometric rounding is
			// introduced.
			if (angle == 0) {
				ROTATION_MATRIX = Matrix3x3.IDENTITY;
			} else {
				// Degrees are converted to radians. Rotating about (0, 0) is enough because only
				// displacement vectors are rotated.
				ROTATION_MATRIX = Matrix3x3.get2DRotateInstance(GeometricToolkit.degreeToRadian(angle), 0, 0);
			}
		}
	}

}
