package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * Represents a (3D) position that has been corrected after it was computed from observations.
 */
public class CorrectedPosition extends TimestampedPosition {
	
	/**
	 * Public flag, false on every constructor here; only callers set it.
	 */
	public boolean wallCorrection = false;
	// ---------------------------------------------------------------------------------------------
	public CorrectedPosition() {
		super();
	}

	public CorrectedPosition(double timestamp, double x, double y, double z) {
		super(timestamp, x, y, z);
	}
	
	public CorrectedPosition(TimestampedPosition p) {
		super(p);
	}
	// ---------------------------------------------------------------------------------------------
}
