/*
 * Thins a position stream to about one position per 1/frequency time units, keeping the first
 * position and then each one at least the lower window bound after the last passed one. Gaps above
 * the upper bound still pass but set a frequencyProblem flag that stays set until
 * resetFrequencyProblem.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionByTimeFilter extends PositionFilter {
	public static final double DEFAULT_TOLERANCE_FACTOR = 0.1d; 
	public static final double DOUBLE_TOLERANCE = 1E-6;
	
	private static final Logger log = Logger.getLogger(PositionByTimeFilter.class);
	
	private boolean frequencyProblem = false;	
	/**
	 * Kept across calls, so gaps are measured from the last position passed in any earlier call.
	 */
	private RawPosition lastPassedPosition = null;
	private final double frequency;
	private final double tolerance;
	private final double frequencyTimeDelta;
	private final double maxTimeVariance;
	
	public PositionByTimeFilter(double frequency, double tolerance) {
		this.frequency = frequency;
		this.tolerance = tolerance;
		frequencyTimeDelta = 1/frequency;		
		// With the defaults, frequency 1 and tolerance 0.1, the window runs from 0.899999 to
		// 1.100001; DOUBLE_TOLERANCE widens each side by 1E-6.
		maxTimeVariance = (frequencyTimeDelta*tolerance) + DOUBLE_TOLERANCE;
	}
	
	public PositionByTimeFilter() {
		this(Prefs.getDouble("position_filter_frequency", 1d), 
				Prefs.getDouble("position_filter_frequency_tolerance_factor", DEFAULT_TOLERANCE_FACTOR));
	}
	
	public double getFrequencyTolerance() {
		return tolerance;
	}
	
	public double getFrequency() {
		return frequency;
	}
	
	
	
	@Override
	public List<RawPosition> filterPositions(List<RawPosition> positions) {
		List<RawPosition> resultingPositions = new ArrayList<RawPosition>();

		for(RawPosition position:positions) {
			assertCorrectAlgorithmId(position);
			
			RawPosition nextPosition = null;
			if(lastPassedPosition != null) {
				double timeDelta = position.timestamp - lastPassedPosition.timestamp;
				
				// With the defaults and a last passed time of 10.0, a position at 10.5 is dropped,
				// 10.95 passes and 12.5 passes with a warning.
				if(timeDelta >= (frequencyTimeDelta - maxTimeVariance)) { //enough time has passed since the last passed position
					nextPosition = position;
										
					if(timeDelta > (frequencyTimeDelta + maxTimeVariance)) {
						frequencyProblem = true;
						
						String msg = "Positions cannot be provided with the necessary";
						msg += " frequency (" + frequency + "). Time delta: " + timeDelta;
						msg += ", allowed time delta: [" + (frequencyTimeDelta - maxTimeVariance);
						msg += " , " + (frequencyTimeDelta + maxTimeVariance) + "]";
						log.warn(msg);
					}
				}				
			} else { //always pass through first position
				nextPosition = position;
			}
			
			// nextPosition is never null when lastPassedPosition is null, so a position is added
			// exactly when it was chosen above.
			if((nextPosition != null) || (lastPassedPosition == null)) {
				resultingPositions.add(nextPosition);
				lastPassedPosition = nextPosition;
			}			
		}
		
		int discarded = positions.size() - resultingPositions.size();
		log.debug("positions passed-through/filtered-out: " + resultingPositions.size() + "/" + discarded);
		
		return resultingPositions;
	}
	
	public boolean hadFrequencyProblem() {
		return frequencyProblem;
	}
	
	public void resetFrequencyProblem() {
		frequencyProblem = false;
	}
}
