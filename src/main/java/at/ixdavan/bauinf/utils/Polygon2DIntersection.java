package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the intersection of two polygons.
 *
 */
public class Polygon2DIntersection {

    /**
     * EPSILON is the distance the probe line is offset to each side of an edge in
     * testParallelOrNoIntersectionWithinSegments.
     */
    private static final double EPSILON = 1E-2;
    private final Polygon2D poly1;
    private final List<Line2D> poly1Lines;
    private final Polygon2D poly2;
    private final List<Line2D> poly2Lines;
    private final boolean intersect;

    public Polygon2DIntersection(final Polygon2D poly1, final Polygon2D poly2) {
        this.poly1 = poly1;
        this.poly1Lines = this.poly1.getLines();
        this.poly2 = poly2;
        this.poly2Lines = this.poly2.getLines();
        // The result is computed once here, and intersect() only returns it.
        this.intersect = computeIntersection();
    }

    public boolean intersect() {
        return this.intersect;
    }

    public static boolean intersect(final Polygon2D poly1, final Polygon2D poly2) {
        return new Polygon2DIntersection(poly1, poly2).intersect();
    }

    private boolean computeIntersection() {
        Line2D poly1Line;
        Line2D neighborLine;
        boolean poly1LineEndpoint;
        boolean poly2LineEndpoint;
        LinesTest test;
        LinesTest neighborTest;
        Line2D poly2Line;

        final Rectangle2D bounds1 = this.poly1.getBounds2D();
        final Rectangle2D bounds2 = this.poly2.getBounds2D();
        // Disjoint bounding boxes rule out any overlap before the edge-by-edge loop, which
        // compares every edge pair.
        if (!bounds1.intersects(bounds2)) {
            return false;
        }

        for (int i = 0; i < this.poly1Lines.size(); i++) {
            poly1Line = this.poly1Lines.get(i);
            for (int j = 0; j < this.poly2Lines.size(); j++) {
                poly2Line = this.poly2Lines.get(j);
                test = new LinesTest(poly1Line, poly2Line, 0, 0);
                if (!test.areLinesParallel() && test.isIntersectionWithinSegments()) {
                    //try to address all degenerated cases
                    poly1LineEndpoint = test.isIntersectionLine1Endpoint();
                    poly2LineEndpoint = test.isIntersectionLine2Endpoint();
                    // A crossing strictly inside both segments proves the interiors overlap.
                    if (!poly1LineEndpoint && !poly2LineEndpoint) {
                        return true;
                    } else if (poly2LineEndpoint) {//-> make sure, that poly2Line is not only intersecting exactly on its endpoint
                        if (testIntersectionIsPoly2LineEndpoint(test, poly2Line, i)) {
                            return true;
                        }
                    } else { //-> poly1Line is going to touch even a real poly1 vector
                        // Like the other asserts here, this is only checked when assertions are
                        // enabled.
                        assert !poly2LineEndpoint && poly1LineEndpoint;

                        //test wether a neighbor-line of poly1Line touches poly2Line only in one point
                        neighborLine = getNeighborLine(test, this.poly1Lines, i);
                        neighborTest = new LinesTest(neighborLine, poly2Line, 0, 0);
                        // If the neighbouring edge is parallel to poly2Line, this touching is not
                        // counted as an overlap.
                        if (!neighborTest.areLinesParallel() && testPoly1RealVertexIntersection(test, poly1Line, poly2Line)) {
                            return true;
                        }
                    }
                } else if (testParallelOrNoIntersectionWithinSegments(test, poly2Line)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean testPoly1RealVertexIntersection(final LinesTest test, final Line2D poly1Line, final Line2D poly2Line) {
        boolean contains;
        Line2D testLine;
        Line2D poly1LineDirected;

        //case 1: scale at middle point keeping two intersections
        testLine = scaleLineKeepCenterReducingIntersections(poly2Line, this.poly1Lines, 2, true);
        // Either end of the probe lying inside poly1 shows that poly2Line enters poly1.
        if (this.poly1.contains(testLine.p1()) || this.poly1.contains(testLine.p2())) {
            contains = true;
        } else {
            //case 2: transform intersection endpoint into start point and scale keeping one intersection
            poly1LineDirected = makeIntersectionLineOrigin(test, poly1Line);
            // The probe starts at the shared vertex and may cross poly2 only once, so its far end
            // shows which side poly1Line continues on.
            testLine = scaleLineKeepOriginReducingIntersections(poly1LineDirected, this.poly2Lines, 1, true);
            contains = this.poly2.contains(testLine.p2());
        }
        return contains;
    }

    private boolean testIntersectionIsPoly2LineEndpoint(final LinesTest test, final Line2D poly2Line, final int poly1LineIndex) {
        Line2D testLine;
        if (!test.isIntersectionLine1Endpoint()) {
            //-> poly2Line just touching one poly1Line endpoint
            //transform intersection endpoint into start point and scale keeping first intersection
            final Line2D poly2LineDirected = makeIntersectionLineOrigin(test, poly2Line);
            testLine = scaleLineKeepOriginReducingIntersections(poly2LineDirected, this.poly1Lines, 1, true);
            if (this.poly1.contains(testLine.p2())) {
                return true;
            }
        } else if (testDoubleEndpointIntersection(test, poly2Line, poly1LineIndex)) {
            return true;
        }
        return false;
    }

    private boolean testParallelOrNoIntersectionWithinSegments(final LinesTest test, final Line2D poly2Line) {
        //wether parallel or not intersecting within the endpoints - still maybe intersecting one endpoint
        int finalIntersections = 0;
        Line2D refLine = poly2Line; //allows us to make this test for parallel and not intersecting within endpoints

        // For collinear edges with a shared part, the probe is centred on that shared part and may
        // cross poly1 twice.
        if (test.areLinesIdentitcal() && test.haveCommonSegment()) { refLine = test.getCommonSegment(); finalIntersections = 2;}
        final Vector2D direction = refLine.p2().subtract(refLine.p1());

        final Vector2D poly2LineCenter = refLine.p1().add(direction.scale(0.5));

        //orthogonal offset from which we are going to check for intersections - just a small distance from refLine
        final Vector2D orthoDirection = new Vector2D(direction.y, (-1) * direction.x);
        orthoDirection.scale(EPSILON / direction.norm());
        final Vector2D orthoP1 = poly2LineCenter.createAdded(orthoDirection);
        final Vector2D orthoP2 = poly2LineCenter.createSubtracted(orthoDirection);
        Line2D orthoLine = Line2DFactory.newLine(orthoP1, orthoP2);

        //just adjust offset line to scale only to the resulting allowed intersections for each polygon
        orthoLine = scaleLineKeepCenterReducingIntersections(orthoLine, this.poly2Lines, 1, true);
        // Apart from the collinear case, the probe may cross no poly1 edge, so both of its ends
        // lie on a single side of every poly1 edge.
        orthoLine = scaleLineKeepCenterReducingIntersections(orthoLine, this.poly1Lines, finalIntersections, false);

        boolean p1Inside = false;
        if (this.poly1.contains(orthoLine.p1()) && this.poly2.contains(orthoLine.p1())) {
            p1Inside = true;
        }
        // The polygons overlap if either probe end lies inside both polygons.
        return p1Inside || (this.poly1.contains(orthoLine.p2()) && this.poly2.contains(orthoLine.p2()));
    }

    private boolean testDoubleEndpointIntersection(final LinesTest test, final Line2D poly2Line, final int poly1LineIndex) {
        Line2D testLine;
        //check wether poly2Line touch only one rectangle edge point of poly1
        final Line2D poly1NeighborLine = getNeighborLine(test, this.poly1Lines, poly1LineIndex);
        final LinesTest neighborTest = new LinesTest(poly1NeighborLine, poly2Line, 0, 0);
        if (!neighborTest.areLinesParallel()) {
            //transform intersection endpoint of poly2Line into start point and scale keeping two intersections
            final Line2D poly2LineDirected = makeIntersectionLineOrigin(test, poly2Line);
            testLine = scaleLineKeepOriginReducingIntersections(poly2LineDirected, this.poly1Lines, 2, true);
            if (this.poly1.contains(testLine.p2())) {
                return true;
            }
        }
        return false;
    }

    //gets the line adjacent to the tested line at the vertex where the intersection lies
    private static Line2D getNeighborLine(final LinesTest test, final List<Line2D> polyLines, final int testedLineIndex) {
        final Line2D testedLine = polyLines.get(testedLineIndex);
        Line2D neighborLine;
        final int size = polyLines.size();
        // getLines builds edge i from vertex i to vertex i + 1, so the edge that ends at p1 is i -
        // 1. Adding size keeps that index valid when i is 0.
        if (test.getIntersection().equals(testedLine.p1())) {
            neighborLine = polyLines.get((testedLineIndex - 1 + size) % size);
        } else {
            assert test.getIntersection().equals(testedLine.p2());
            neighborLine = polyLines.get((testedLineIndex + 1) % size);
        }
        return neighborLine;
    }

    private static Line2D makeIntersectionLineOrigin(final LinesTest test, final Line2D line) {
        Line2D lineDirected = line;
        // The line is reversed so that p1 is always the intersection point, which the scaling
        // helpers use as their fixed origin.
        if (test.getIntersection().equals(line.p2())) {
            lineDirected = Line2DFactory.newLine(line.p2(), line.p1()); //swap p1 with p2
        } else {
            assert test.getIntersection().equals(line.p1());
        }
        return lineDirected;
    }

    //halves the line, keeping its origin, until it intersects no more than the allowed number of lines
    private static Line2D scaleLineKeepOriginReducingIntersections(final Line2D lineToScale, final List<Line2D> intersectingLines,
            final int allowedIntersections, final boolean assertOnIntersections) {
        final Vector2D origin = lineToScale.p1();
        final Vector2D direction = lineToScale.p2().subtract(lineToScale.p1());

        Line2D testLine = Line2DFactory.newLine(origin, origin.createAdded(direction.scale(0.5)));

        int currentIntersections = getRealIntersections(testLine, intersectingLines).size();
        while (currentIntersections > allowedIntersections) {
            testLine = Line2DFactory.newLine(origin, origin.createAdded(direction.scale(0.5)));
            currentIntersections = getRealIntersections(testLine, intersectingLines).size();
        }
        // With allowedIntersections 0 and assertOnIntersections true, this expects the probe to
        // end up crossing nothing.
        assert !assertOnIntersections || (currentIntersections == allowedIntersections);

        return testLine;
    }

    //halves the line, keeping its center, until it intersects no more than the allowed number of lines
    private static Line2D scaleLineKeepCenterReducingIntersections(final Line2D lineToScale, final List<Line2D> intersectingLines,
            final int allowedIntersections, final boolean assertOnIntersections) {
        final Vector2D direction = lineToScale.p2().subtract(lineToScale.p1());

        final Vector2D lineCenter = lineToScale.p1().add(direction.scale(0.5));
        Vector2D tmpP1;
        Vector2D tmpP2;
        Line2D testLine;
        int intersections;
        // The do-while tests at least one probe before shrinking.
        do {
            tmpP1 = lineCenter.createAdded(direction);
            tmpP2 = lineCenter.createSubtracted(direction);
            testLine = Line2DFactory.newLine(tmpP1, tmpP2);
            intersections = getRealIntersections(testLine, intersectingLines).size();
            direction.scale(0.5);
        } while (intersections > allowedIntersections);

        assert !assertOnIntersections || (intersections == allowedIntersections);
        return testLine;
    }

    private static List<LinesTest> getRealIntersections(final Line2D testLine, final List<Line2D> compareLines) {
        final List<LinesTest> intersections = new ArrayList<LinesTest>();
        LinesTest test;
        for (Line2D compareLine : compareLines) {
            test = new LinesTest(testLine, compareLine, 0, 0);
            // Parallel lines are never counted, so collinear overlaps do not count as crossings.
            if (!test.areLinesParallel() && test.isIntersectionWithinSegments()) {
                intersections.add(test);
            }
        }
        return intersections;
    }
}
