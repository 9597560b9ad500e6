/*
 * Corrects each position in two steps. It copies the incoming position, rotates it about a moving
 * anchor with a HeadingCorrection, then shifts it by a fixed offset with a LocationCorrection. As
 * a listener, it pushes each result to its track and consumers. The HeadingCorrection is created
 * lazily on the first nextPosition call and anchored at that first position, so an angle set
 * earlier is parked in firstCorrectionAngle until then. The rotation remembers the last original
 * and rotated points, so positions must be fed in track order.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

/**
 * Combination of {@link HeadingCorrection} and {@link LocationCorrection}.
 */
public class HeadingAndLocationCorrection extends AbstractPositionProducer implements PositionConsumer {
	private HeadingCorrection headingCorrection;
	/**
	 * Read only when the heading correction is created; after that, setHeadingCorrectionAngle
	 * passes angles straight to the HeadingCorrection.
	 */
	private double firstCorrectionAngle = 0;	// init to 'no correction'
	private String name = "Heading and Location Correction";
	/**
	 * Built without a provider, so it never registers as a consumer and only runs when transform
	 * is called below.
	 */
	private final LocationCorrection positionCorrection = new LocationCorrection(null);
	private final PositionProvider provider;

	// region constructors
	// ------------------------------------------------------------------------------------------

	public HeadingAndLocationCorrection() {
		this(null);
	}

	public HeadingAndLocationCorrection(PositionProvider provider) {
		this.provider = provider;
		if (provider != null) {
			provider.addPositionConsumer(this);
		}
	}

	// endregion
	// ------------------------------------------------------------------------------------------
	// region public api
	// ------------------------------------------------------------------------------------------

	public Vector3D getPositionCorrection() {
		return positionCorrection.getTranslation();
	}

	public void setPositionCorrection(Vector3D translation) {
		positionCorrection.setTranslation(translation);
	}

	public void setPositionCorrection(Vector3D target, Vector3D actual) {
		positionCorrection.setTranslation(target, actual);
	}

	public double getHeadingCorrectionAngle() {
		// Reports 0 until the first position creates the heading correction, even while an angle
		// waits in firstCorrectionAngle.
		return (headingCorrection == null) ? 0 : headingCorrection.getCorrectionAngle();
	}

	public void setHeadingCorrectionAngle(double angle) {
		if (headingCorrection == null) {
			firstCorrectionAngle = angle;
		} else {
			headingCorrection.setCorrectionAngle(angle);
		}
	}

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
		// The track is discarded only after unregistering from the provider.
		getTrack().discard();
	}

	@Override
	public void update(PositionProvider src, TimestampedPosition p) {
		TimestampedPosition result = nextPosition(p, null);
		updateTrackAndConsumers(result);
	}

	// endregion
	// ------------------------------------------------------------------------------------------
	// region non-listener api
	// ------------------------------------------------------------------------------------------

	public TimestampedPosition nextPosition(TimestampedPosition srcPosition, TimestampedPosition dstPosition) {
		// prepare result
		TimestampedPosition position;
		if (dstPosition != null) {
			position = dstPosition;
		} else {
			position = new TimestampedPosition();
		}
		// Copying first carries the timestamp over; the heading step then rewrites only x and y.
		position.setTo(srcPosition);

		// compute result
		if (headingCorrection == null) {
			// The first source position is the anchor, so it maps to itself and later points
			// rotate around it.
			headingCorrection = new HeadingCorrection(srcPosition.asVector2D(), firstCorrectionAngle, null);
		}

		headingCorrection.nextPosition(srcPosition, position);
		// The translation runs after the rotation on the same object, so the offset itself is
		// never rotated.
		positionCorrection.transform(position, position);

		return position;
	}

	// endregion
	// ------------------------------------------------------------------------------------------

	public void setName(String name) {
		this.name = name;
	}

	// ---------------------------------------------------------------------------------------------
}
