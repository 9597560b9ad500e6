package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Special composite node to feature {@link Connection}s
 *
 */
public abstract class ConnectingNode<Parent extends IPSNode<?,?>, Child extends IPSNode<?,?>> extends IPSNode<Parent,Child>{
	
	private List<Connection> connections = new ArrayList<Connection>();

	/**
	 * Create a new node.
	 * @param id
	 */
	public ConnectingNode(int id) {
		super(id);
	}

	/**
	 * Get a reference to the list of connections.
	 * 
	 * @return list of connections
	 */
	public List<Connection> getConnections() {
		// Returns the live list, so changes to it change this node.
		return connections;
	}

	/**
	 * Add a connection.
	 * 
	 * @param c the new connections object
	 */
	public void addConnection(Connection c) {
		this.connections.add(c);
	}
	
	/**
	 * Adds a pair of lines that are connected.
	 * 
	 * @param firstLineId
	 * @param secondLineId
	 * @param type
	 */
	public void addConnection(NodeId firstLineId, NodeId secondLineId, Connection.LinePair.PairType type) {
		// Pairs are grouped by the two areas they join. A new pair goes into the first connection
		// that links the same areas, in either order; otherwise a new Connection is created.
		for (Connection con : connections) {
			if (con.connectsAreas(firstLineId.getAncestorId(IPSNodeType.AREA), secondLineId.getAncestorId(IPSNodeType.AREA))) {
				con.addPair(firstLineId, secondLineId, type);
				return;
			}
		}
		Connection con = new Connection();
		con.addPair(firstLineId, secondLineId, type);
		connections.add(con);
	}
	
	/**
	 * Get a connection object that describes the connections between the areas that contain these lines.
	 * The connection object references the line pair object.
	 * 
	 * @param firstLineId ID of a line.
	 * @param secondLineId ID of the other line. It has to belong to a different area, than the first line. 
	 * @return the Connection object that contains an existing LinePair for these lines,
	 * or {@code null} if the lines do not describe a connection.
	 */
	public Connection getConnection(NodeId firstLineId, NodeId secondLineId) {
		// The order of the two line ids does not matter. Returns null if no connection holds a
		// matching pair.
		for (Connection con : connections) {
			Connection.LinePair pair = con.getPairForLines(firstLineId, secondLineId);
			if (pair != null) {
				return con;
			}
		}
		
		return null;
	}

	/**
	 * If a connection between the specified lines exists the specified LinePair is removed.
	 * The entire connection object is removed if the specified line pair was the only line pair in this connection.
	 * 
	 * @param firstLineId line that is part of the specified connection.
	 * @param secondLineId line that is part of the specified connection. It must belong to the other area to create a connection object.
	 */
	public void removeConnection(NodeId firstLineId, NodeId secondLineId) {
		// Iterates backwards so that removing index i does not shift entries not yet visited.
		// Matching pairs are removed from every connection, and connections left empty are
		// dropped.
		for (int i = connections.size() - 1; i >= 0; i--) {
			Connection con = connections.get(i);
			Iterator<Connection.LinePair> pairIt = con.iterator();
			while (pairIt.hasNext()) {
				Connection.LinePair pair = pairIt.next();
				if (pair.connectsLines(firstLineId, secondLineId)) {
					pairIt.remove();
				}
			}
			if (con.pairs() <= 0) {
				connections.remove(i);
			}
		}
	}

	/**
	 * Add connections.
	 * 
	 * @param cList A list of connections.
	 */
	public void addConnections(List<Connection> cList) {
		// Appended as they are, without merging into existing connections for the same areas.
		this.connections.addAll(cList);
	}

}
