/*
 * Height filter for one virtual floor. The lower bound is that floor's level from the floor-plan
 * controller, and the upper bound is what getUpperBoundLevel returns for that level.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.controller.FloorplanCtrl;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.util.TreeMap;

public class PositionByLayerFilter extends PositionByHeightFilter {
	
	public PositionByLayerFilter(String virtualFloorId) {
		assert virtualFloorId != null;
		FloorplanCtrl floorCtrl = CompCtrl.getFloorplanCtrl();
		TreeMap<String, Double> reverseMap = floorCtrl.getVirtualFloorIdToLevelMap();
		// An unknown id gives null; with assertions off, unboxing it throws NullPointerException
		// by setInterval at the latest.
		Double lowerBound = reverseMap.get(virtualFloorId);
		assert lowerBound != null;
		double upperBound = floorCtrl.getUpperBoundLevel(lowerBound);
		super.setInterval(lowerBound, upperBound);
	}
	
	
}
