/*
 * Filter that returns the given list itself, unfiltered.
 */
package at.ixdavan.bauinf.sensor;

import java.util.List;

public class PositionDummyFilter extends PositionFilter {

	@Override
	public List<RawPosition> filterPositions(List<RawPosition> positions) {
		return positions;
	}

}
