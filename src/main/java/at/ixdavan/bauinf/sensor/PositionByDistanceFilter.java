/*
 * Thins a position stream by distance: the first position passes, and each later one only if its
 * dist2D from the last passed position exceeds MIN_DIST.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionByDistanceFilter extends PositionFilter {
	private static final Logger log = Logger.getLogger(PositionByDistanceFilter.class);

	private static final double MIN_DIST = Prefs.getDouble("position_filter_minimal_distance", 0.1d);

	/**
	 * Kept across calls, so a new list is measured against the last position passed in an earlier
	 * call.
	 */
	private RawPosition lastPassedPosition = null;

	@Override
	public List<RawPosition> filterPositions(List<RawPosition> positions) {
		List<RawPosition> resultingPositions = new ArrayList<RawPosition>();

		for(RawPosition position:positions) {
			assertCorrectAlgorithmId(position);

			double dist = 0d;
			if(lastPassedPosition != null) {
				dist = position.dist2D(lastPassedPosition);
			}

			// Strictly greater: with MIN_DIST 0.1, a distance of exactly 0.1 is dropped.
			boolean passThrough  = (dist > MIN_DIST ||
					(lastPassedPosition == null));

			if(passThrough) {
				resultingPositions.add(position);
				lastPassedPosition = position;
			}
		}

		int discarded = positions.size() - resultingPositions.size();
		log.debug("positions passed-through/filtered-out: " + resultingPositions.size() + "/" + discarded);

		return resultingPositions;
	}
}
