package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * TODO 
 * RFCT: have filters with a list of filters which have all to evaluate to true/false to 
 * make this filter actually perform its action
 * OR: define mode for ANDing or ORing (dunno which is better)
 */
public interface PositionFilter {
	
	/**
	 * Keeps every position, for use where a filter is required but none is wanted.
	 */
	public static final PositionFilter DUMMY = new PositionFilter() {
		@Override
		public boolean discardNext(TimestampedPosition nextPosition) {
			return false;
		}
	};
	
	
	/**
	 * @param nextPosition
	 * @return <code>true</code> if the next position should be discarded,
	 * <code>false</code> otherwise
	 */
	public boolean discardNext(TimestampedPosition nextPosition);
	
}
