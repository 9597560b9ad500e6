/*
 * Discards each position whose z lies outside a half-open height interval, with the lower bound
 * included and the upper bound excluded.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class PositionByHeightFilter implements PositionFilter {
	private double lowerBound;
	private double upperBound;
	
	
	/**
	 * The bounds stay 0.0 until setInterval is called, and then no z passes, so every position is
	 * discarded.
	 */
	protected PositionByHeightFilter() {
		// empty for subclasses setting interval themselves.
	}
	
	
	public PositionByHeightFilter(double lowerBound, double upperBound) {
		setInterval(lowerBound, upperBound);
	}
	
	
	@Override
	public boolean discardNext(TimestampedPosition nextPosition) {
		boolean inInterval;
		
		// With bounds 0 and 3, z=0 is kept, z=3 is discarded and z=-0.1 is discarded.
		inInterval = nextPosition.z >= lowerBound && nextPosition.z < upperBound;
		return !inInterval;
	}
	
	
	protected void setInterval(double lowerBound, double upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

}
