package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One area reached while sweeping the straight 2D segment from startPoint to destPoint. It
 * remembers the border lines, vertices and grazes already handled here, so the next sweep step
 * continues past them.
 */
public class SweepableArea {

    /**
     * The probe offset along the sweep direction. For example, a direction of (3,4) has norm 5 and
     * is scaled to (0.0006,0.0008).
     */
    private static final double EPSILON_DISTANCE = 0.001;

    private boolean isDestination;

    private Set<Line> crossedLines = new HashSet<Line>();

    private int crossedVertices = 0;

    /**
     * Null until the first crossing, when analyzeStartPoint sets it. isSweepFromInside unboxes it,
     * so it must not run before that.
     */
    private Boolean startPointInside = null;

    private Boolean startOnEdgePointsOutside = null;

    private boolean startPointOnSweepIdenticalSegment = false;

    private int grazedVertices = 0;

    private final Area area;

    private final CorrectedPosition startPoint;

    private final CorrectedPosition destPoint;

    public SweepableArea(Area area, CorrectedPosition startPoint,
            CorrectedPosition destPoint) {
        this.area = area;
        this.startPoint = startPoint;
        this.destPoint = destPoint;
        // The start and destination must differ in 2D, because the direction is later divided by
        // its norm.
        assert startPoint.dist2D(destPoint) > 0;
    }

    public Area getArea() {
        return area;
    }

    public boolean isDestination() {
        return isDestination;
    }

    private void flagAsDestination() {
        isDestination = true;
    }

    private void crossedVertex() {
        crossedVertices++;
    }

    private void crossedLine(Line l) {
        // Only border lines of this area may be recorded as crossed.
        assert(area.getChild(l.getId()).equals(l));
        crossedLines.add(l);
    }

    private void grazedVertex() {
        grazedVertices++;
    }

    /**
     * Returns the areas where the sweep continues. If no uncrossed line is left, this area is
     * flagged as the destination and returned alone. Each recursive call removes at least the line
     * recorded in the call before it, so the recursion ends once the intersections run out.
     */
    public Set<SweepableArea> sweepToNextArea(Map<Area, SweepableArea> sweeptAreas) {
        assert !isDestination;
        Set<SweepableArea> nextAreas = new HashSet<SweepableArea>();
        // intersected lines, sorted by distance along the sweep
        TreeMap<LinesTest, Line> intersectedLines = getIntersectedLines(startPoint, destPoint);
        // drop lines that were crossed in a previous sweep step
        int removed = removeCrossedLines(intersectedLines);


        if (intersectedLines.size() > 0) {
            // the first key is the nearest intersection
            LinesTest crossedLine1Test = intersectedLines.firstKey();
            Line crossedLine1 = intersectedLines.get(crossedLine1Test);
            // This is recorded before the recursion so the next step removes this line as already
            // crossed.
            crossedLine(crossedLine1);

            // The start point is analysed only once, on the first crossing in this area.
            if (startPointInside == null) {
                analyzeStartPoint(crossedLine1, crossedLine1Test);
            }

            IntersectionType type = analyzeIntersection(intersectedLines);
            boolean sweepFromInside = isSweepFromInside(removed);

            // At a vertex, both lines that meet there are marked as crossed, but only one vertex
            // is counted.
            if (type != IntersectionType.NORMAL) {
                // we know it is no NORMAL crossing of 2 edges, so it must be a VERTEX
                // second element in the TreeMap is also a crossed vertex
                markSecondAndVertexCrossed(intersectedLines);

                type = analyzeVertexIntersection(crossedLine1, crossedLine1Test);
                if (type != IntersectionType.VERTEX_CROSSED) {
                    // the vertex was only grazed, not crossed
                    grazedVertex();
                }
            }

            if (sweepFromInside) {
                nextAreas = sweepFromInside(sweeptAreas, intersectedLines, type);
            } else {
                // just step to next and ignore any grazing
                nextAreas = sweepToNextArea(sweeptAreas);
            }
        } else {
            // this area contains the destination point
            flagAsDestination();
            nextAreas.add(this);
        }

        return nextAreas;
    }

    private Set<SweepableArea> sweepFromInside(Map<Area, SweepableArea> sweeptAreas,
                                               TreeMap<LinesTest, Line> intersectedLines, IntersectionType type) {
        /*  - sweep to the areas connected to the first crossed line
            - do not sweep at all if this was a vertex grazed "inside"
            - otherwise, for a vertex intersection, also add the areas
              connected to the second crossed line
         */
        LinesTest crossedLine1Test = intersectedLines.firstKey();
        Line crossedLine1 = intersectedLines.get(crossedLine1Test);

        Set<SweepableArea> nextAreas = getConnectedAreas(crossedLine1,
                crossedLine1Test, sweeptAreas);

        if (type != IntersectionType.NORMAL) {
            if (type == IntersectionType.GRAZED_INSIDE) {
                // A vertex grazed from inside keeps the sweep in this area.
                nextAreas.clear();
                nextAreas.add(this);
            } else {  // only other case should be VERTEX_CROSSED, this test does not match all cases
                // check second crossed line
                LinesTest crossedLine2Test = intersectedLines.higherKey(crossedLine1Test);
                Line crossedLine2 = intersectedLines.get(crossedLine2Test);
                // The map passed here also holds the areas just found through the first line. An
                // area next to both lines is therefore reused, not created twice.
                nextAreas.addAll(getConnectedAreas(crossedLine2, crossedLine2Test,
                        createUpdatedSweepedAreaMap(nextAreas, sweeptAreas)));
            }
        }
        return nextAreas;
    }

    private IntersectionType analyzeIntersection(TreeMap<LinesTest, Line> intersectedLines) {
        IntersectionType type = IntersectionType.NORMAL;
        if (isFirstIntersectionOnVertex(intersectedLines)) {
            LinesTest crossedLine1Test = intersectedLines.firstKey();
            Line crossedLine1 = intersectedLines.get(crossedLine1Test);
            type = analyzeVertexIntersection(crossedLine1, crossedLine1Test);
        }
        return type;
    }

    /**
     * There must be a second key. It exists because a non-NORMAL type needs two intersections at
     * the same point.
     */
    private Line markSecondAndVertexCrossed(TreeMap<LinesTest, Line> intersectedLines) {
        LinesTest crossedLinesTest1 = intersectedLines.firstKey();
        LinesTest crossedLinesTest2 = intersectedLines.higherKey(crossedLinesTest1);

        Line crossedLine2 = intersectedLines.get(crossedLinesTest2);
        crossedLine(crossedLine2);
        crossedVertex();
        return crossedLine2;
    }

    /**
     * A copy, so the caller's map is left unchanged.
     */
    private Map<Area, SweepableArea> createUpdatedSweepedAreaMap(Set<SweepableArea> newAreas, Map<Area, SweepableArea> sweepedAreas) {
        Map<Area, SweepableArea> updatedMap = new HashMap<>();

        updatedMap.putAll(sweepedAreas);
        for (SweepableArea sweepArea : newAreas) {
            updatedMap.put(sweepArea.getArea(), sweepArea);
        }
        return updatedMap;
    }

    /**
     * Two nearest intersections at the same point mean the sweep meets a vertex shared by two
     * border lines.
     */
    private boolean isFirstIntersectionOnVertex(TreeMap<LinesTest, Line> intersectedLines) {
        boolean isOnVertex = false;
        LinesTest crossedLinesTest1 = intersectedLines.firstKey();
        LinesTest crossedLinesTest2 = intersectedLines.higherKey(crossedLinesTest1);

        if (crossedLinesTest2 != null) {
            Vector2D intersection1 = crossedLinesTest1.getIntersection();
            Vector2D intersection2 = crossedLinesTest2.getIntersection();

            if (intersection1.equals(intersection2)) {
                assert intersection1.equals(intersection2);
                assert crossedLinesTest1.isIntersectionLine1Endpoint();
                assert crossedLinesTest2.isIntersectionLine1Endpoint();

                isOnVertex = true;
            }
        }
        return isOnVertex;
    }

    private IntersectionType analyzeVertexIntersection(Line line1,
                                                       LinesTest line1Test) {
        IntersectionType type = IntersectionType.VERTEX_CROSSED;
        double iParam = line1Test.getLine1Parameter();
        if ((iParam != 0) && (iParam != 1)) {
            /* test which side of the line we are on:
               1. take intersection point and move slightly in the direction
                  of the sweep
               2. take the intersection point and move slightly backwards
               3. test if the two point are inside or outside the area */
            Vector2D intersection = new Vector2D(line1Test.getIntersection());
            Vector2D direction = destPoint.asVector2D().subtract(startPoint.asVector2D());
            direction.scale(EPSILON_DISTANCE / direction.norm());

            Vector2D testPoint1 = intersection.createAdded(direction);
            Vector2D testPoint2 = intersection.createSubtracted(direction);
            Polygon2D poly = area.createPoly();

            boolean p1Inside = poly.contains(testPoint1);
            boolean p2Inside = poly.contains(testPoint2);

            // If both probes are on the same side, the sweep only touches the vertex. If they are
            // on different sides, it crosses it.
            if (p1Inside == p2Inside) {
                if (p1Inside) {
                    type = IntersectionType.GRAZED_INSIDE;
                } else {
                    type = IntersectionType.GRAZED_OUTSIDE;
                }
            }
        }
        return type;
    }

    /**
     * Both Boolean fields must already be set by analyzeStartPoint. Example: one crossed vertex
     * and one removed line give a residual of 0, so a start inside the area means the sweep runs
     * from inside.
     */
    private boolean isSweepFromInside(int removedLines) {
        /* Parity test: crossed vertices, lines removed as already crossed,
           a start on a sweep identical segment and grazed vertices are
           summed up; a start on an edge pointing outside adds one more.
           The result is compared with whether the start point lies inside.
         */
        int sweepOnSegment;
        if (startPointOnSweepIdenticalSegment) {
            sweepOnSegment = 1;
        } else {
            sweepOnSegment = 0;
        }
        int residual = (crossedVertices + removedLines
                + sweepOnSegment + grazedVertices) % 2;

        residual += startOnEdgePointsOutside ? 1 : 0;

        boolean sweepFromInside = startPointInside ? residual == 0 : residual == 1;
        return sweepFromInside;
    }

    private void analyzeStartPoint(Line firstLine, LinesTest firstLineCrossed) {
        // if a line is crossed with parameter t == 0 we start on an edge
        boolean onEdge = firstLineCrossed.getLine1Parameter() == 0;

        // sweep must be not on an identical segment
        boolean inside = !startPointOnSweepIdenticalSegment;

        Polygon2D areaPoly = area.createPoly();
        // A start on an edge or on a sweep-identical segment never counts as inside, even when the
        // polygon contains it.
        inside = inside && !onEdge && areaPoly.contains(startPoint.x, startPoint.y);
        startPointInside = inside;

        if (onEdge) {
            // test if the point on the edge indicates leaving the area
            // do so by shortly sweeping in the direction of the destination point
            Vector2D intersection = new Vector2D(firstLineCrossed.getIntersection());
            Vector2D direction = destPoint.asVector2D().subtract(startPoint.asVector2D());
            direction.scale(EPSILON_DISTANCE / direction.norm());

            Vector2D testPoint = intersection.createAdded(direction);
            startOnEdgePointsOutside = !areaPoly.contains(testPoint);
        } else {
            startOnEdgePointsOutside = false;
        }
    }

    /**
     * Only the leading run of crossed lines is removed. A crossed line that lies behind a nearer
     * uncrossed one stays in the map.
     */
    private int removeCrossedLines(TreeMap<LinesTest, Line> linesToCheck) {
        // TreeMap sorted by delta
        /* remove the leading lines of the TreeMap that were
           already crossed and return how many were removed */
        int removed = 0;
        while (!linesToCheck.isEmpty()) {
            if (crossedLines.contains(linesToCheck.firstEntry().getValue())) {
                linesToCheck.remove(linesToCheck.firstKey());
                removed++;
            } else {
                break;
            }
        }
        return removed;
    }

    private TreeMap<LinesTest, Line> getIntersectedLines(
            CorrectedPosition startPos, CorrectedPosition destPos) {
        // Each border line needs its own key. If the comparator returned 0, put would replace an
        // earlier line, which the assert below rejects.
        Comparator<LinesTest> byDistSorter = new DistToIntersectionComparator(true);

        TreeMap<LinesTest, Line> intersectedLines =
                new TreeMap<LinesTest, Line>(byDistSorter);

        Line2D lineBetweenPoints = Line2DFactory.newLine(
                startPos.x, startPos.y, destPos.x, destPos.y);

        for (Line line : area.getBorder()) {
            LinesTest test = new LinesTest(lineBetweenPoints, line.asLine2D(), 0, 0);
            if (!test.areLinesParallel() && test.isIntersectionWithinSegments() ) {
                Line replaced = intersectedLines.put(test, line);
                assert replaced == null;
            } else
                // to not let the sweep start within adjacent segments we mark
                // if an edge is drawn on the sweep line
            {
                // An edge lying on the sweep line and starting at the start point is not counted
                // as crossed. It only sets the flag used in the parity test.
                if (test.areLinesIdentitcal()) {
                    if (test.getCommonSegment() != null) {
                        if (test.getCommonSegment().p1().equals(startPos)) {
                            // now we know sweep stays on an sweep identical rooms edge line
                            startPointOnSweepIdenticalSegment = true;
                        }
                    }
                }
            }
        }
        return intersectedLines;
    }

    private Set<SweepableArea> getConnectedAreas(Line line, LinesTest lineTest,
            Map<Area, SweepableArea> alreadySweepedAreas) {
        Set<SweepableArea> connectedAreas = new HashSet<SweepableArea>();

        // Connected lines lead into neighbouring areas. An area already swept is reused so its
        // crossed-line state carries over.
        if (line.isConnected()) {
            for (Line conLine : line.getConnectedLines()) {
                assert(conLine.isConnected());
                Area area = conLine.getParent();
                SweepableArea sweptArea = alreadySweepedAreas.get(area);
                if (sweptArea == null) {
                    sweptArea = new SweepableArea(area, startPoint, destPoint);
                } else {
                    assert startPoint.equals(sweptArea.startPoint);
                    assert destPoint.equals(sweptArea.destPoint);
                }
                connectedAreas.add(sweptArea);
            }
        } else
            // if not connected but hit at the end of the sweep-line we stop at this point
        {
            // An unconnected line hit exactly at the end of the sweep makes this area the
            // destination. Otherwise the result is empty.
            if (lineTest.getLine1Parameter() == 1) {
                flagAsDestination();
                connectedAreas.add(this);
            }
        }
        return connectedAreas;
    }

    @Override
    public String toString() {
        return area.toString();
    }

    private enum IntersectionType {
        NORMAL,
        VERTEX_CROSSED,
        GRAZED_INSIDE,
        GRAZED_OUTSIDE
    }
}
