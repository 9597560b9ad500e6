/*
 * Models a line node in the node tree: a child of an Area that owns two Point children, has a
 * height and keeps a list of connected lines. The endpoints are stored as children and found again
 * through the ids kept in p1Id and p2Id, so every geometric method (length, Line2D, matching,
 * equality) goes through getP1 and getP2. Navigation to neighbouring lines is passed on to the
 * parent. The Connection to a connected line is found by computing the two lines' common ancestor
 * NodeId and asking that ancestor node.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;

import java.util.ArrayList;
import java.util.List;

public class Line extends IPSNode<Area, Point> {
    // children
    private Integer p1Id;
    /**
     * Ids of the two endpoint children, used as keys for getChild; both stay null until setPoints
     * runs.
     */
    private Integer p2Id;

    // attributes
    private double height = Double.NaN;

    // convenience stuff
    private List<Line> connectedLines = new ArrayList<Line>();

    public Line(int id) {
        super(id);
    }

    /**
     * Copies id, label, height and new copies of both points; the connected lines themselves are
     * shared, not copied.
     */
    public Line(Line l) {
        super(l.getId());
        super.setLabel(l.getLabel());
        // The points are copied too: adding the source's own points would move their parent here.
        setPoints(new Point(l.getP1()), new Point(l.getP2()));
        height = l.height;
        // Only this line's list is new: the connected lines do not get this copy added to their
        // own lists.
        connectedLines = new ArrayList<Line>(l.connectedLines);
    }

    @Override
    public IPSNodeType getType() {
        return IPSNodeType.LINE;
    }

    /**
     * Needs a parent; the Area decides which line counts as next.
     */
    public Line nextLine() {
        return getParent().getNextLine(this);
    }

    public Line previousLine() {
        return getParent().getPreviousLine(this);
    }

    public void addConnected(Line l) {
        connectedLines.add(l);
    }

    /**
     * Matches by identity, not equals, and removes only the first match; addConnected does not
     * check for duplicates, so a line added twice needs two removals.
     */
    public boolean removeConnected(Line l) {
        for (int i = 0; i < connectedLines.size(); i++) {
            if (connectedLines.get(i) == l) {
                connectedLines.remove(i);
                return true;
            }
        }

        return false;
    }

    public boolean isConnected() {
        return !connectedLines.isEmpty();
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    public List<Line> getConnectedLines() {
        return new ArrayList<Line>(connectedLines);
    }

    /**
     * Returns null when the given line is not in this line's connected list; the lookup is by
     * identity.
     */
    public Connection getConnectionForLine(Line connectedLine) {
        Connection connection = null;

        for (Line tmpLine : connectedLines) {
            if (tmpLine == connectedLine) {
                NodeId conLineId = connectedLine.getNodeId();
                NodeId thisLineId = getNodeId();

                NodeId ancestorId = conLineId.getCommonAncestor(thisLineId);

                // The common ancestor id is resolved from the root of tmpLine's tree and must be a
                // ConnectingNode, which holds the Connection for the pair of ids.
                ConnectingNode<?, ?> ancestor = (ConnectingNode<?, ?>) ancestorId.getNode(tmpLine);

                connection = ancestor.getConnection(conLineId, thisLineId);
                break;
            }
        }

        return connection;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    final public Point getP1() {
        return getChild(p1Id);
    }

    final public Point getP2() {
        return getChild(p2Id);
    }

    final public Line2D asLine2D() {
        return Line2DFactory.newLine(getP1().asVector(), getP2().asVector());
    }

    /**
     * Replaces any existing children, so a line always has exactly the two given points.
     */
    public void setPoints(Point p1, Point p2) {
        p1Id = p1.getId();
        p2Id = p2.getId();
        removeChildren();
        addChild(p1);
        addChild(p2);
    }

    public double length() {
        return getP1().dist(getP2());
    }

    /**
     * Tells whether the endpoints line up in the same direction by comparing summed endpoint
     * distances. Example: this (0,0)-(10,0) against (10,1)-(0,1) gives 20.1 when paired straight
     * and 2 when paired crosswise, so false; a tie gives true.
     */
    public boolean isP1MatchingP1(Line cmpLine) {
        Point p1Dest = cmpLine.getP1();
        Point p2Dest = cmpLine.getP2();

        Point p1 = getP1();
        Point p2 = getP2();

        double dist1to1 = p1.dist(p1Dest) + p2.dist(p2Dest);
        double dist1to2 = p1.dist(p2Dest) + p2.dist(p1Dest);

        return dist1to1 <= dist1to2;
    }

    /**
     * Compares the end points geometrically, in either direction.
     */
    public boolean geomEqual(Line l) {

        // Once the P1 endpoints match, the reversed pairing is not tried; the result then depends
        // only on the P2 endpoints.
        if (getP1().geomEqual(l.getP1())) {
            return getP2().geomEqual(l.getP2());
        } else {
            return getP1().geomEqual(l.getP2()) && getP2().geomEqual(l.getP1());
        }
    }

    public String toStringVerbose() {
        return "[" + getNodeId() + ": " + getP1().toStringVerbose() + " - " + getP2().toStringVerbose() + "]";
    }
}
