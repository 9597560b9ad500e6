package at.ixdavan.bauinf.model.ips;

/**
 * Composite for IPSModelNode (Composite-Pattern).
 * Has children of type {@link Area}.
 * Has one parent of type {@link Building}.
 *
 */
public class Floor extends ConnectingNode<Building, Area> {
	
	public Floor(int id) {
		super(id);
	}

	@Override
	public IPSNodeType getType() {
		return IPSNodeType.FLOOR;
	}
	
	/**
	 * Get the overall height interval of this floor.
	 * Areas with {@link Area.AreaType#VARYING_HEIGHT} cannot be considered.
	 * 
	 * @param onlyFlatAreas if {@code true} only areas with a constant height are used, otherwise all areas
	 * @return a double with two entries: 1. lowest height, 2. highest height
	 */
	public double[] getHeightInterval(boolean onlyFlatAreas) {
		// With no qualifying area, the result stays {Double.MAX_VALUE, -Double.MAX_VALUE}, so min
		// is above max.
		double minHeight = Double.MAX_VALUE;
		double maxHeight = -Double.MAX_VALUE;
		for (Area area : getChildren()) {
			// When onlyFlatAreas is false, a VARYING_HEIGHT area makes area.getHeightInterval
			// throw.
			if (onlyFlatAreas && !area.getAreaType().hasConstantHeight())
				continue;
			double[] minMaxHeight = area.getHeightInterval();
			minHeight = Math.min(minHeight, minMaxHeight[0]);
			maxHeight = Math.max(maxHeight, minMaxHeight[1]);
		}
		return new double[] {minHeight, maxHeight};
	}

}
