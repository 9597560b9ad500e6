package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An IPS point is a reference point in the building model.
 * It is for example selected by the user as origin of the model,
 * or as tag positions for the RFID chips.
 * 
 * The construction of the map is guided by the points.
 * Two points can be selected to be linked. This means they are connected by a <code>Line</code>.
 * Several connected lines usually represent a wall, but this is seen from the point of view 
 * of the floor plan. For the building model, which is contained in <code>IPSModel</code>,
 * only lines are relevant, and not points. Points are only used by the user,
 * to smoothen the process of editing the map.
 * 
 * @see at.ixdavan.bauinf.model.ips.Line
 *
 */
public class Point extends IPSNode<Line, IPSNode<?, ?>> implements LinkedGeometry {
	
	// region fields
	// ------------------------------------------------------------------------------------------
	
	/** 
	 * Contains the list of nodes which are linked to this point by a line.
	 * The lines are used to construct walls and other building parts.
	 * Note that the lines have to be fetched from their containing building part.
	 */
	private List<NodeId> links = new ArrayList<NodeId>(); 
	
	/** The x coordinate of the point, relative to the map sketch */
	private double x; 
	
	/** The y coordinate of the point, relative to the map sketch */
	private double y;
	
	// endregion
	// ------------------------------------------------------------------------------------------
	// region constructors
	// ------------------------------------------------------------------------------------------
	
	/**
	 * Constructs a new point with the given id, without links
	 * and with position (0, 0).
	 * @param id	The id to use for the new point
	 */
	public Point(int id) {
		// Both coordinates keep their default 0, so the point starts at (0, 0).
		super(id);
	}
	
	/**
	 * Constructs a new point with the given id, without links
	 * and the given position.
	 * @param id The id to use for the new point
	 * @param x The x coordinate for this point
	 * @param y The y coordinate for this point
	 */
	public Point(int id, double x, double y) {
		super(id);
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Copy constructor.
	 * Note: Not containing model has to be added.
	 */
	public Point(Point p) {
		super(p.getId());
		super.setLabel(p.getLabel());
		// Copies the list, so later link edits on either point leave the other's list alone; the
		// NodeId entries themselves are shared.
		links = new ArrayList<NodeId>(p.links);
		x = p.x;
		y = p.y;
	}
	
	// endregion
	// ------------------------------------------------------------------------------------------
	// region getters and setter
	// ------------------------------------------------------------------------------------------
	
	@Override
	public IPSNodeType getType() {
		return IPSNodeType.POINT;
	}
	
	/**
	 * Returns the live list, so changes a caller makes to it change this point's links directly.
	 */
	@Override
	public List<NodeId> getLinks() {
		return links;
	}
	
	/** Returns a list of linked points **/
	public List<Point> getLinkedPoints() {
		List<Point> points = new ArrayList<>();
		for (NodeId pId : this.getLinks()) {
			// One point per link id, in link order, including repeats if an id was added twice.
			points.add(pId.getPoint(this));
		}
		return points;
	}
	
	/** Returns true is this point has links */
	public boolean isLinked(){
		return links.size() > 0;
	}
	
	/**
	 * Adds the given points to this point's list of links.
	 * Make sure that no duplicates occur!
	 */
	public void addLinks(List<NodeId> ids) {
		// No duplicate check is done here; a repeated id would also appear twice in
		// getLinkedPoints.
		links.addAll(ids);
	}
	
	/**
	 * Deletes all current links, and replaces them by the new links
	 */
	public void replaceAllLinks(Collection<NodeId> ids){
		links.clear();
		links.addAll(ids);
	}
	
	/**
	 * Removes the given target from this point's list of links.
	 * Make sure to remove the point from the target's list of links, too!
	 */
	public void removeLink(NodeId id) {
		// List.remove drops only the first matching id; the assert fires only with assertions
		// enabled, otherwise a missing id is ignored.
		boolean removed = links.remove(id);
		assert removed;
	}
	
	/**
	 * Removes all links.
	 * Make sure to remove the point from the former link targets lists of links, too!
	 */
	public void removeAllLinks() {
		links.clear();
	}
	
	public double getX() {
		return x;
	}
	
	public void setX(double x) {
		this.x = x;
	}
	
	public double getY() {
		return y;
	}
	
	public void setY(double y) {
		this.y = y;
	}
	
	public void setXY(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	public Vector2D asVector() {
		return new Vector2D(x, y);
	}
	
	public double dist(Point p) {
		return GeometricToolkit.dist2D(x, y, p.x, p.y);
	}
	
	public boolean geomEqual(Point p) {
		// Exact double comparison: coordinates that differ only by rounding are not equal.
		return p.x == this.x && p.y == this.y;
	}
	
	public boolean geomEqual(Vector2D p) {
		return p.x == this.x && p.y == this.y;
	}
	
	/** Returns a string in the format "[nodeId: (x, y)]", which returns the id and pos of the point */
	public String toStringVerbose(){
		return "[" + this.getNodeId() + ": (" + this.x + ", " + this.y + ")]";		
	}
		
	@Override
	protected List<Vector2D> getConvexHullPoints() {
		// A point's hull is just the point itself.
		List<Vector2D> singlePoint = new ArrayList<Vector2D>();
		singlePoint.add(this.asVector());
		return singlePoint;
	}
	
	// endregion--------------------------
}
