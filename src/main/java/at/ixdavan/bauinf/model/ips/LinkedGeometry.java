package at.ixdavan.bauinf.model.ips;

import java.util.List;

/**
 * A geometry node that is linked to other nodes (e.g. a point joined to other points by lines).
 */
public interface LinkedGeometry {

	/**
	 * @return the ids of the linked nodes
	 */
	List<NodeId> getLinks();
}
