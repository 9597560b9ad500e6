package at.ixdavan.bauinf.model.ips;

/**
 * Composite for IPSModelNode (Composite-Pattern).
 * Has children of type {@link Floor}.
 * Has one parent of type {@link Region}.
 *
 */
public class Building extends ConnectingNode<Region, Floor> {
    /**
     * Level between Region and Floor; it can hold Connections through ConnectingNode.
     */
    public Building(int id) {
        super(id);
    }

    @Override
    public IPSNodeType getType() {
        return IPSNodeType.BUILDING;
    }
}
