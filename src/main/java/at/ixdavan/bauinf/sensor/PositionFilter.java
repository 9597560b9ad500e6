/*
 * Base for position filters: checks that positions share the algorithm id of the first one seen,
 * and getDefaultFilter builds a filter from a class name in preferences.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.List;
import java.util.Objects;

public abstract class PositionFilter {
	public static final String DEFAULT_FILTER = 
		"at.ixdavan.bauinf.sensor.PositionByDistanceFilter";
	
	private Integer firstAlgorithmId = null;
	
	public abstract List<RawPosition> filterPositions(List<RawPosition> positions);
	
	protected boolean isAlgorithmIdOk(RawPosition p) {
		// A null reference is replaced by the next id, so positions without an id never pin it.
		if(firstAlgorithmId == null) {
			firstAlgorithmId = p.getAlgorithmId();
		}
		
		return Objects.equals(firstAlgorithmId, p.getAlgorithmId());
	}
	
	protected void assertCorrectAlgorithmId(RawPosition p) {
		if(!isAlgorithmIdOk(p)) {
			String msg = "Algorithm ID of position (" + p.getAlgorithmId();
			msg += ") did not match the reference (" + firstAlgorithmId + ")";
			throw new IllegalArgumentException(msg);
		}
	}
	
	public static final PositionFilter getDefaultFilter() {
		String filterName = Prefs.get("position_filter"
				, PositionFilter.DEFAULT_FILTER);
		
		try {
			Class<?> filterClass = Class.forName(filterName);
			// Any failure, including a class that is not a PositionFilter, becomes a
			// RuntimeException.
			return (PositionFilter)filterClass.newInstance();
		} catch (Exception e) {
			String msg = "Could not initiate filter, position_filter = ";
			msg += filterName;
			throw new RuntimeException(msg, e);
		}				
	}
}
