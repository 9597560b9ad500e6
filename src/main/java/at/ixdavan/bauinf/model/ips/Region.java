package at.ixdavan.bauinf.model.ips;

/**
 * Area of interest for a floor-map.
 *
 * A region contains a group of buildings.
 */
public class Region extends ConnectingNode<IPSNode<?, ?>, Building> {
	// region fields
	// ------------------------------------------------------------------------------------------
	private LocalToWorldMapping coordMapping = LocalToWorldMapping.IDENTITY;
	
	// endregion
	// ------------------------------------------------------------------------------------------
	// region constructors
	// ------------------------------------------------------------------------------------------
	
	/**
	 * Constructs a new region with the given id.
	 * @param id	The id to identify this region
	 */
	public Region(int id) {
		// The coordinate mapping starts as IDENTITY until setCoordMapping is called.
		super(id);
	}
	
	// endregion
	// ------------------------------------------------------------------------------------------
	// region getters and setter
	// ------------------------------------------------------------------------------------------
	
	@Override
	public IPSNodeType getType() {
		return IPSNodeType.REGION;
	}
	
	public LocalToWorldMapping getCoordMapping() {
		return coordMapping;
	}
	
	/**
	 * Stores the given mapping as is, null included, replacing IDENTITY.
	 */
	public void setCoordMapping(LocalToWorldMapping mapping) {
		coordMapping = mapping;
	}
	
	// endregion
	// ------------------------------------------------------------------------------------------
}
