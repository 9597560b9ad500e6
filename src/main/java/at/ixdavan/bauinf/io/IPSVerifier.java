/*
 * Walks an indoor positioning model from its region down through buildings, floors, areas, lines
 * and points, and reports whether every level is consistent. Each level checks that its children
 * point back to it as parent, then recurses into them, folding every result into one boolean.
 * Connections are checked at region, building and floor level. Each node's outcome is logged at
 * trace when it passes and at debug when it fails, and checkModel can repeat the walk at debug
 * level so the failures show up.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.ConnectingNode;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNode;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Checks a model of indoor positioning system for
 * various inconsistencies like bad referencing
 * or harmony on list of nodes
 *
 */
public class IPSVerifier {
	
	/**
	 * Shared by all checks; checkModel raises its level to DEBUG for a repeated walk and then
	 * restores it.
	 */
	private static final Logger log = Logger.getLogger( IPSVerifier.class );
	private List<IPSVerifier.Problem> areaProblems = new ArrayList<IPSVerifier.Problem>();
	
	/**
	 * Pairs an area with a message; equals compares the area by identity and the message by
	 * content.
	 */
	public static class Problem {
		public final Area area;
		public final String message;
		
		public Problem(final Area area, final String message) {
			this.area = area;
			this.message = message;
		}
		@Override
		public boolean equals(Object o) {
			boolean z;
			if (o instanceof Problem) {
				final Problem p = (Problem)o;
				z = area==p.area && message.equals(p.message);
			}
			else {
				z = false;
			}
			return z;
		}
	}
	
	/**
	 * Test the IPS model for integrity and return if no corruption is found.
	 * You can find some debugging information on model corruption for developers in the log.
	 *
	 * It does not matter what you select, the whole model will be tested.
	 */
	public static boolean isModelCorrect(IPSNode<?,?> anyNode, boolean repeatWithDebugOnFailure) {
		IPSVerifier verifier = new IPSVerifier();
		boolean ok = verifier.checkModel(anyNode, repeatWithDebugOnFailure);
		return ok;
	}
	
	public boolean checkModel(IPSNode<?,?> anyNode, boolean repeatWithDebugOnFailure) {
		// Any node can be passed in, because the walk always starts from its region, which is
		// either the node itself or its REGION ancestor.
		final IPSNode<?,?> region = anyNode.getType() == IPSNodeType.REGION ? anyNode : anyNode.getAncestor(IPSNodeType.REGION);
		
		boolean ok = testRegion((Region)region);
		
		// The second walk repeats the same checks only to emit their debug messages, so its result
		// is ignored; the original level is put back afterwards.
		if (repeatWithDebugOnFailure && !ok) {
			Level orig = log.getLevel();
			log.error("IPS model not correct, see following debugging for details");
			log.setLevel(Level.DEBUG);
			
			testRegion((Region)region);
			
			log.setLevel(orig);
		}
		return ok;
	}
	
	public List<Problem> getAreaProblems() {
		// Returns a copy, so callers cannot change the verifier's own list.
		return new ArrayList<IPSVerifier.Problem>(areaProblems);
	}
	
	private boolean testRegion(Region region) {
		// Cleared so that a reused verifier starts each walk with an empty list.
		areaProblems.clear();
		
		boolean ok = region.getCoordMapping().isReadyToTransform();
		
		// In the form "test(x) && ok" the test runs first, so every child is still checked and
		// logged after a failure; the form "ok && check" skips its check once ok is false.
		ok = testConnections(region) && ok ? true : false;
		
		for (Building building : region.getChildren()) {
			// The back reference must be the very same object, not just an equal one.
			ok = ok && region == building.getParent() ? true : false;
			ok = testBuilding(building) && ok ? true : false;
		}
		
		log(region+" ("+region.getNodeId()+") ok="+ok, ok);
		return ok;
	}
	
	private boolean testBuilding(Building building) {
		boolean ok = testConnections(building);
		
		for (Floor floor : building.getChildren()) {
			ok = ok && building == floor.getParent() ? true : false;
			ok = testFloor(floor) && ok ? true : false;
		}
		
		log(building+" ("+building.getNodeId()+") ok="+ok, ok);
		return ok;
	}
	
	private boolean testFloor(Floor floor) {
		boolean ok = testConnections(floor);
		
		for (Area area : floor.getChildren()) {
			ok = ok && floor == area.getParent() ? true : false;
			ok = testArea(area) && ok ? true : false;
		}
		
		log(floor+" ("+floor.getNodeId()+") ok="+ok, ok);
		return ok;
	}
	
	private boolean testArea(final Area area) {
		boolean ok = true;
		String problem = "";
		
		final List<Line> border = area.getBorder();
		// At least three lines are needed to enclose an area; otherwise the height rules are
		// skipped.
		if (border.size() >= 3) {
			final Area.AreaType type = area.getAreaType();
			if (type.hasConstantHeight()) {
				ok = !Double.isNaN(area.getHeight()) ? true : false;
				problem = ok ? "" : "(invalid height ("+area.getHeight()+"))";
			}
			else {
				// Counts border lines whose height is not NaN; for a type with lines with height,
				// 4 lines with 2 heights set pass, while 3 set give "more (3) than two lines have
				// height set".
				int lineWithHeightCount = 0;
				for (Line line : area.getBorder())
					lineWithHeightCount += Double.isNaN(line.getHeight()) ? 0 : 1;
				
				if (type.hasLinesWithHeight() && lineWithHeightCount != 2) {
					ok = false;
					problem = "("+(lineWithHeightCount > 2 ? "more "  :  "less ");
					problem = problem + "("+lineWithHeightCount+") than two lines have height set)";
				}
				else if (type.hasVaryingHeight() && lineWithHeightCount != 0) {
					ok = false;
					problem = "( "+lineWithHeightCount+" lines have height set, but none are allowed to)";
				}
			}
		}
		else {
			ok = false;
			problem = "(an area with less than 3 lines is invalid (available: "+border.size()+"))";
		}
		
		boolean geomOk = true;
		
		final List<Line> children = area.getChildren();
		// Together, the two containsAll checks require the border and the children to hold the
		// same lines, in any order.
		geomOk = geomOk && border.containsAll(children) ? true : false;
		geomOk = geomOk && children.containsAll(border) ? true : false;
		
		for (Line line : children) {
			geomOk = geomOk && area == line.getParent() ? true : false;
			geomOk = testLine(line) && geomOk ? true : false;
		}
		
		// an empty border has no last line; the loop below is skipped then
		Line lastLine = border.isEmpty() ? null : border.get(border.size()-1);
		// The border must form a closed ring: with lines A, B, C, the end of the previous line is
		// matched to the start of the next for the pairs (C, A), (A, B) and (B, C).
		for (Line line : border) {
			geomOk = geomOk && children.contains(line) ? true : false;
			geomOk = geomOk && lastLine.getP2().geomEqual(line.getP1()) ? true : false;
			
			Point p1 = line.getP1();
			// A start point with links must be linked to the end point of the previous line.
			geomOk = geomOk && (p1.getLinks().isEmpty() || p1.getLinkedPoints().contains(lastLine.getP2())) ? true : false;
			
			geomOk = testPointLinks(lastLine.getP2(), line.getP1()) && geomOk ? true : false;
			lastLine = line;
		}
		
		// A geometry failure replaces any height message in the logged problem text.
		if (!geomOk) {
			ok = false;
			problem = "(inconsistency in geometry of the area)";
		}
				
		log(area+" ("+area.getNodeId()+")"+" ok="+ok+" "+problem, ok, area);
		return ok;
	}
	
	/**
	 * Two points pass if either both reference each other or neither does; if they do, the links
	 * left after removing each other must contain each other, so p1 with {p2, q} and p2 with {p1,
	 * q} pass, but p2 with only {p1} fails.
	 */
	public static boolean testPointLinks(final Point p1, final Point p2) {
		boolean ok = true;
		final List<NodeId> p1Links = new ArrayList<NodeId>(p1.getLinks());
		final List<NodeId> p2Links = new ArrayList<NodeId>(p2.getLinks());
		
		// remove takes out the first match and reports whether it was present, so the two flags
		// record mutual referencing.
		final boolean p1RefsP2 = p1Links.remove(p2.getNodeId());
		final boolean p2RefsP1 = p2Links.remove(p1.getNodeId());
		ok = ok && p1RefsP2 == p2RefsP1 ? true : false;
		
		if (p1RefsP2) {
			ok = ok && p1Links.containsAll(p2Links) ? true : false;
			ok = ok && p2Links.containsAll(p1Links) ? true : false;
		}
				
		log(p1+" ("+p1.getNodeId()+"), " + p2+" ("+p2.getNodeId()+") links ok="+ok, ok);
		return ok;
	}
	
	private boolean testLine(final Line line) {		
		boolean ok = true;
		
		// A line may carry a height only when its area's type allows lines with height.
		if (!line.getParent().getAreaType().hasLinesWithHeight())
			ok = ok && Double.isNaN(line.getHeight()) ? true : false;
		ok = testPoint(line.getP1()) && ok ? true : false;
		ok = testPoint(line.getP2()) && ok ? true : false;
		
		log(line+" ("+line.getNodeId()+") ok="+ok, ok);
		return ok;
	}

	private boolean testPoint(final Point point) {
		boolean ok = true;
		
		for (NodeId id : point.getLinks()) {
			// The link id is resolved relative to the point; a null result counts as a failure.
			Point linkedPoint = (Point)id.getNode(point);
			if (linkedPoint != null) {
				// A linked point must lie at the same place and link back to this point.
				ok = ok && point.geomEqual(linkedPoint) ? true : false;
				ok = ok && linkedPoint.getLinks().contains(point.getNodeId()) ? true : false;
				ok = testPointLinks(point, linkedPoint) && ok ? true : false;
			}
			else {
				ok = false;
			}
		}
		
		log(point + " ("+point.getNodeId()+") ok="+ok, ok);
		return ok;
	}
	
	/**
	 * Checks that each pair's lines resolve and have a type, that all pairs of one connection join
	 * the same areas, and that no two connections join the same pair of areas.
	 */
	private boolean testConnections(ConnectingNode<?,?> node) {
		boolean ok = true;
		
		// test every connection and connection line
		for (Connection outerCon : node.getConnections()) {
			// Assertions run only when enabled, yet the iterator().next() calls below need at
			// least one pair.
			assert outerCon.pairs() > 0;
			
			for (Connection.LinePair outerPair : outerCon) {
				
				ok = ok && outerPair.line1.getNode(node) != null && outerPair.line2.getNode(node) != null ? true : false;
				ok = ok && outerPair.type != null ? true : false;
				
				if (!ok) {
					log(outerPair.line1.toString()+" -> "+outerPair.line1.getNode(node), ok);
					log(outerPair.line2.toString()+" -> "+outerPair.line2.getNode(node), ok);
				}
				
				// Every ordered combination of distinct pairs is compared, so each two pairs are
				// compared twice.
				for (Connection.LinePair innerPair : outerCon) {
					if (outerPair != innerPair) {
						ok = ok && outerPair.connectsSameAreas(innerPair) ? true : false;
						
						if (!ok) {
							final NodeId oa1 = outerPair.line1.getAncestorId(IPSNodeType.AREA);
							final NodeId oa2 = outerPair.line2.getAncestorId(IPSNodeType.AREA);
							final NodeId ia1 = innerPair.line1.getAncestorId(IPSNodeType.AREA);
							final NodeId ia2 = innerPair.line2.getAncestorId(IPSNodeType.AREA);
							
							log("outer pair connects areas: "+oa1+" <-> "+oa2, ok);
							log("inner pair connects areas: "+ia1+" <-> "+ia2, ok);
						}
					}
				}
			}
			
			// no other connection may connect the same two areas
			for (Connection innerCon : node.getConnections()) {
				if (innerCon != outerCon) {
					// The first pair stands for the areas the whole connection joins.
					final Connection.LinePair outerPair = outerCon.iterator().next();
					final NodeId area1 = outerPair.line1.getAncestorId(IPSNodeType.AREA);
					final NodeId area2 = outerPair.line2.getAncestorId(IPSNodeType.AREA);
					ok = ok && !innerCon.connectsAreas(area1, area2) ? true : false;
				}
			}
			
			// test if node is really ancestor (i.e. parent or parent of parent or ...) of
			// the referenced objects
			// code does not work if IPSNode#getAncestorId(IPSNodeType) is not working correctly on every object
			// in the tree
			Connection.LinePair testPair = outerCon.iterator().next();
			
			// The lines' common ancestor must be the node holding the connection; this is checked
			// only under assertions.
			NodeId testThisNodeId = testPair.line1.getCommonAncestor(testPair.line2);
			assert node.getNodeId().equals(testThisNodeId);
		}
		
		log("connections from "+node+" ("+node.getNodeId()+")"+" ok="+ok, ok);
		return ok;
	}
	
	private static void log(final String msg, final boolean ok) {
		log(msg, ok, null);
	}
	
	/**
	 * Passing results go to trace and failures to debug, so both stay hidden unless the logger
	 * level is lowered, as checkModel does.
	 */
	private static void log(final String msg, final boolean ok, final Area affectedArea) {
		if (ok) {
			log.trace(msg);
		}
		else {
			log.debug(msg);
		}
	}
}
