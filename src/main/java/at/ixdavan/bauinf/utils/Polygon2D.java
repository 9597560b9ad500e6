package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.Polygon;
import at.ixdavan.bauinf.i14y.PolygonFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A class for working with polygons.
 *
 */
public class Polygon2D {

    /** The underlying geometry */
    private Polygon geometry;

    /**
     * Creates an empty {@link Polygon2D}.
     */
    public Polygon2D() {
        this.geometry = PolygonFactory.newPolygon();
    }

    /**
     * Creates a {@link Polygon2D} using the given set of points.
     * 
     * @param points the vertices
     * @see PolygonFactory#newPolygon(java.util.List) 
     */
    public Polygon2D(final List<? extends Vector2D> points) {
        this.geometry = PolygonFactory.newPolygon(points);
    }

    /**
     * Tests if the polygon contains the given point (x,y).
     * 
     * @param x
     * @param y
     * @return <code>true</code> if this polygon contains the given point
     */
    public boolean contains(final double x, final double y) {
        return geometry.contains(x, y);
    }

    /**
     * Tests if the polygon contains the given point (x,y).
     * 
     * @param v
     * @return <code>true</code> if this polygon contains the given point
     */
    public boolean contains(final Vector2D v) {
        return geometry.contains(v.x, v.y);
    }

    /**
     * Gets the bounding box of this Polygon2D.
     * 
     * @return Gets the bounds of this polygon.
     */
    public Rectangle2D getBounds2D() {
        return geometry.getGeneralBounds();
    }

    /**
     * Applies a transform on this Polygon2D.
     * 
     * @param tx the transform to be applied.
     */
    public void applyTransform(final Matrix3x3 tx) {
        geometry.applyTransform(tx);
    }

    /**
     * Gets the points of this Polygon2D.
     * 
     * @return currently User space polygon coordinates
     */
    public List<Vector2D> getPoints() {
        return geometry.getPoints();
    }

    /**
     * Gets the geometry of this Polygon2D.
     * 
     * @return the underlying geometry
     */
    public Polygon getGeometry() {
        return geometry;
    }

    /**
     * Replaces all points with the given ones.
     * 
     * @param points the new points used to define this polygon
     */
    public void setPoints(final List<? extends Vector2D> points) {
        geometry.setPoints(points);
    }

    /**
     * Gets the longest segment of this Polygon2D.
     *
     * @return The longest line (defined by two vertices)
     */
    public Line2D getLongestSeg() {
        final List<Vector2D> points = getPoints();
        // With fewer than two vertices there is no segment, and null is returned.
        if (points.size() < 2) {
            return null;
        }

        final Line2D maxSegment = Line2DFactory.newLine();
        double tmpDist;
        Vector2D p2;

        // Starting from the last vertex makes the first iteration cover the closing edge from the
        // last vertex to the first.
        Vector2D p1 = points.get(points.size() - 1);

        // Double.MIN_VALUE is the smallest positive double, so zero-length edges never win. If
        // every edge has length 0, the unset line from newLine() is returned.
        double maxDist = Double.MIN_VALUE;
        for (int i = 0; i < points.size(); i++) {
            p2 = p1;
            p1 = points.get(i);
            tmpDist = p1.dist(p2);
            if (tmpDist > maxDist) {
                maxDist = tmpDist;
                // The segment runs from the current vertex back to the previous one.
                maxSegment.setLine(p1, p2);
            }
        }
        return maxSegment;
    }

    /**
     * Calculates the barycentre of the Polygon2D. Note that the barycentre is
     * not necessarily a point of the Polygon2D itself.
     * 
     * @return the barycentre of the polygon
     */
    public Vector2D getPolyBarycentre() {
        List<Vector2D> points = geometry.getPoints();
        Vector2D sum = new Vector2D();
        for (Vector2D p : points) {
            sum.add(p);
        }
        // This is the average of the vertices, not the area centroid. The square (0,0), (2,0),
        // (2,2), (0,2) gives (1, 1). With no points, the factor is 1.0 / 0 = Infinity.
        return sum.scale(1.0 / points.size());
    }

    /**
     * Gets the minimal distance from this {@link Polygon2D} and the given point.
     * 
     * @param p a point
     * @return the minimal distance
     */
    public double getMinDistance(final Vector3D p) {
        return getMinDistance(p.x, p.y);
    }

    /**
     * Gets the minimal distance from this {@link Polygon2D} and the given point.
     * 
     * @param p a point
     * @return the minimal distance
     */
    public double getMinDistance(final Vector2D p) {
        return getMinDistance(p.x, p.y);
    }

    /**
     * Gets the minimal distance from this {@link Polygon2D} and the given point.
     * 
     * @param pX x
     * @param pY y
     * @return the minimal distance
     */
    public double getMinDistance(final double pX, final double pY) {
        Line2D seg = getClosestSegment(pX, pY);
        // getClosestSegment reads the last point, so the polygon needs at least one vertex.
        return seg.ptSegDist(pX, pY);
    }

    /**
     * Gives the first segment that intersects the line from (x1, y1) to (x2, y2).
     * 
     * @param x1 x-coordinate of the begin of line
     * @param y1 y-coordinate of the begin of line
     * @param x2 x-coordinate of the end of line
     * @param y2 y-coordinate of the end of line
     * 
     * @return the intersecting segment, or <code>null</code> if there is none
     */
    public Line2D getIntersectingSeg(final double x1, final double y1, final double x2, final double y2) {
        return getIntersectingSeg(Line2DFactory.newLine(x1, y1, x2, y2));
    }

    /**
     * Gives the segment that builds with the line an intersection.
     * 
     * @param line some line
     * @return the line that builds with line an intersection
     */
    public Line2D getIntersectingSeg(final Line2D line) {
        final List<Vector2D> points = getPoints();
        Line2D segment = null;
        Vector2D p2;
        // The closing edge is tested first. An empty point list makes get(-1) throw.
        Vector2D p1 = points.get(points.size() - 1);
        final ListIterator<Vector2D> it = points.listIterator();
        while (it.hasNext()) {
            p2 = p1;
            p1 = it.next();
            if (line.intersectsLine(p1.x, p1.y, p2.x, p2.y)) {
                segment = Line2DFactory.newLine(p1, p2);
                // Only the first hit in vertex order is returned, even when several edges cross
                // line.
                break;
            }
        }
        return segment;
    }

    /**
     * Tests whether the given polygon intersects with the local 
     * (send via the method's instance) polygon.
     * 
     * @param otherPoly
     * @return <code>true</code> if intersecting, <code>false</code> otherwise
     */
    public boolean intersects(final Polygon2D otherPoly) {
        return Polygon2DIntersection.intersect(this, otherPoly);
    }

    /**
     * Tests whether the local (send via the method's instance) polygon equals 
     * the given poly.geometrically.
     * 
     * This method considers different starting points of the polygons.
     * 
     * @param poly the other Polygon2D
     * @return <code>true</code> if the polygons are idential, <code>false</code> otherwise 
     */
    public boolean geometricallyEquals(final Polygon2D poly) {
        boolean polyEquals = false;
        final List<Vector2D> thisPoints = getPoints();
        final List<Vector2D> otherPoints = poly.getPoints();
        if (thisPoints.size() != otherPoints.size()) {
            return polyEquals; //false anyway
        }

        final int size = thisPoints.size();
        for (int i = 0; i < size && !polyEquals; i++) {
            for (int j = 0; j < size && !polyEquals; j++) {
                //a matching start point found. check both directions
                final Vector2D thisPoint = thisPoints.get(i);
                if (thisPoint.equals(otherPoints.get(j))) {
                    // Trying both directions lets the same ring compare equal whether it winds
                    // clockwise or counter-clockwise.
                    polyEquals = (polyEquals || testSequenceEquality(thisPoints, i, otherPoints, j, 1, size));
                    polyEquals = (polyEquals || testSequenceEquality(thisPoints, i, otherPoints, j, -1, size));
                }
            }
        }
        return polyEquals;
    }

    private boolean testSequenceEquality(
            final List<Vector2D> firstList, final int firstStart,
            final List<Vector2D> secondList, final int secondStart, 
            final int secondSignum, final int size) {
        boolean pointsEquals = true;

        for (int k = 0; k < size && pointsEquals; k++) {
            final Vector2D thisPoint = firstList.get((firstStart + k) % size);
            // Adding size keeps the index non-negative when walking backwards. With size 4, start
            // 0 and k 1, this gives (-1 + 0 + 4) % 4 = 3.
            final int secondIndex = (secondSignum * k + secondStart + size) % size;
            pointsEquals = (pointsEquals && thisPoint.equals(secondList.get(secondIndex)));
        }
        return pointsEquals;
    }

    /**
     * Computes the segment of the Polygon2D that is closest to a given point.
     * 
     * @param x the x ordinate of the point to find the closest segment to.
     * @param y the y ordinate of the point to find the closest segment to.
     * @return the segment of this Polygon2D closest to (x, y).
     */
    public Line2D getClosestSegment(final double x, final double y) {
        final List<Vector2D> points = getPoints();
        Line2D closestSegment = null;
        Vector2D p2;
        double tempDistSq;
        // The strict comparison below keeps the first of several equally close segments.
        double minDistSq = Double.MAX_VALUE;
        Vector2D p1 = points.get(points.size() - 1);
        final ListIterator<Vector2D> it = points.listIterator();
        while (it.hasNext()) {
            p2 = p1;
            p1 = it.next();
            // Squared distances preserve the ordering and avoid a square root for each edge.
            tempDistSq = Line2DFactory.ptSegDistSq(p1, p2, x, y);
            if (tempDistSq < minDistSq) {
                closestSegment = Line2DFactory.newLine(p1, p2);
                minDistSq = tempDistSq;
            }
        }
        return closestSegment;
    }

    /**
     * Returns List of all borderlines of this Polygon2D.
     * 
     * @return a List of lines
     * @see Line2D
     */
    public ArrayList<Line2D> getLines() {
        final ArrayList<Line2D> lines = new ArrayList<Line2D>();

        final List<Vector2D> points = getPoints();
        final int size = points.size();

        for (int i = 0; i < size; i++) {
            final Vector2D p1 = points.get(i);
            // The modulo joins the last vertex back to the first. An empty polygon yields an empty
            // list.
            final Vector2D p2 = points.get((i + 1) % size);
            lines.add(Line2DFactory.newLine(p1, p2));
        }
        return lines;
    }

    /**
     * Just integerizes the points of this Polygon2D.
     */
    public void integerizeAndMax() {
        final Rectangle2D bound = geometry.getGeneralBounds();
        // This is the centre of the bounds. With x = 1 and width 4, xC = 3.
        final double xC = (2 * bound.x + bound.width) / 2f;
        final double yC = (2 * bound.y + bound.height) / 2f;
        double nX, nY;

        final List<Vector2D> points = getPoints();
        final Iterator<Vector2D> it = points.iterator();
        while (it.hasNext()) {
            final Vector2D p = it.next();
            // Coordinates are rounded away from the centre, so the polygon can only grow. With xC
            // = 3, x = 4.2 becomes 5 and x = 1.7 becomes 1.
            nX = p.x >= xC ? Math.ceil(p.x) : Math.floor(p.x);
            nY = p.y >= yC ? Math.ceil(p.y) : Math.floor(p.y);
            p.setTo(nX, nY);
        }
        // The rounded points are written back through setPoints, so the geometry receives them
        // whether or not getPoints returned the stored objects.
        setPoints(points);
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder("Polygon2D=[");
        for (Vector2D p : getPoints()) {
            text.append("(");
            text.append(p.x);
            text.append(", ");
            text.append(p.y);
            text.append(") ");
        }
        text.append("]");
        return text.toString();
    }
}
