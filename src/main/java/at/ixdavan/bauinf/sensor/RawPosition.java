/*
 * Timestamped position with optional extras: a coordinate and GPS info, each absent while null, a
 * plausibility-test flag that defaults to true, and an algorithm id that stays null until set.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.utils.Coordinate;

/**
 * A raw position is a position with additional metadata.
 *
 */
public class RawPosition extends TimestampedPosition {
	private Coordinate coord;

	private GPS gpsInfo;
	private boolean plausibilityTestAllowed = true;
	/**
	 * PositionFilter compares it with Objects.equals, so null ids match each other.
	 */
	private Integer algorithmId = null;

	public RawPosition() {

	}

	public RawPosition(double timestamp, double x, double y, double z) {
		super(timestamp, x, y, z);
	}

	public RawPosition(double timestamp, double x, double y, double z,
			boolean plausibilityTestAllowed) {
		super(timestamp, x, y, z);
		setPlausibilityTestAllowed(plausibilityTestAllowed);
	}

	/**
	 * Creates a RawPosition from a TimestampedPosition.
	 * @param p the position to copy
	 */
	public RawPosition(TimestampedPosition p) {
		// Copies only what the superclass constructor takes from p; the fields of this class keep
		// their defaults.
		super(p);
	}

	public void setCoordinate(Coordinate c) {
		this.coord = c;
	}

	public boolean hasCoordinate() {
		return (coord != null);
	}

	public Coordinate getCoordinate() {
		return coord;
	}

	public GPS getGPSInfo() {
		return gpsInfo;
	}

	public void setGPSInfo(GPS info) {
		this.gpsInfo = info;
	}

	public boolean hasGPSInfo() {
		return (gpsInfo != null);
	}

	public boolean isPlausibilityTestAllowed() {
		return plausibilityTestAllowed;
	}

	public void setPlausibilityTestAllowed(boolean plausibilityTestAllowed) {
		this.plausibilityTestAllowed = plausibilityTestAllowed;
	}

	/**
	 * The int is boxed, so once an id is set it cannot be cleared back to null.
	 */
	public void setAlgorithmId(int id) {
		this.algorithmId = id;
	}

	public Integer getAlgorithmId() {
		return algorithmId;
	}

	public boolean hasAlgorithmId() {
		return (algorithmId != null);
	}
}
