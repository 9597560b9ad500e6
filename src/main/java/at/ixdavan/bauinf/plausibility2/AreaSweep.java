package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class can compute the area of influence that is covered by shifting a position from one point to another.
 * <p>
 * It returns the set of areas that are potentially crossed during the shift. Areas are potentially crossed, if
 * their border intersects the connection line of a start and end point of the shift. These areas do not necessarily
 * have an intersection between their surface and the line connecting the start and end point of the shift, but
 * they still need to be considered for the shift.
 * </p>
 * This class is only a set of static utility methods with no state.
 */
public class AreaSweep {
    /**
     * Half-width of the first test segment tried by scaleDirection. If that first try is accepted,
     * the offset returned is half of it, 0.005.
     */
    protected static final double EPSILON_DISTANCE = 0.01;

    /**
     * Create the set of areas that are potentially crossed when sweeping from {@code sweepStart} to {@code sweepEnd}.
     *
     * @param startArea  area that contains {@code sweepStart}.
     * @param sweepStart start point of the sweep.
     * @param sweepEnd   end point of the sweep.
     * @return set of all areas that are potentially intersected during the shift from {@code sweepStart} to
     * {@code sweepEnd}.
     */
    public static Set<Area> sweepToDestinationAreas(Area startArea, Vector2D sweepStart, Vector2D sweepEnd) {
        // The start point must lie inside startArea or on its edge. The edge check only runs when
        // assertions are enabled.
        boolean startContained = startArea.createPoly().contains(sweepStart);
        assert startContained || sweepStartOnAreaEdge(startArea, sweepStart, sweepEnd);
        // Progress 0 makes the whole sweep, from sweepStart on, count for the start area.
        SweepStepData firstStep = new SweepStepData(startArea, 0);
        return sweepToDestinationAreas(firstStep, sweepStart, sweepEnd);
    }

    /**
     * Return if the {@code sweepStart} is on the edge of the given start area.
     * <p>
     * This debug method is used to check the arguments of the {@code sweepToDestinationAreas} method: a sweep
     * start outside of the start area is only accepted if it lies on the area's edge.
     * </p>
     *
     * @param startArea  area assumed to contain the start point.
     * @param sweepStart start point of the sweep parameter to the {@code sweepToDestinationAreas} method.
     * @param sweepEnd   end point of the sweep parameter to the {@code sweepToDestinationAreas} method.
     * @return {@code true} iff the first line hit by the sweep overlaps it or is hit at the very start.
     */
    private static boolean sweepStartOnAreaEdge(Area startArea, Vector2D sweepStart, Vector2D sweepEnd) {
        boolean startOnEdge = false;
        SweepStepData dummyStep = new SweepStepData(startArea, 0);
        TreeMap<LinesTest, Line> xLines = getIntersectedLines(dummyStep, sweepStart, sweepEnd);
        if (!xLines.isEmpty()) {
            LinesTest firstIntersection = xLines.firstKey();
            // The start counts as on the edge when the first line hit ahead has no single
            // crossing, e.g. it overlaps the sweep, or when the crossing is at progress 0. With no
            // line hit at all, the result stays false.
            if (firstIntersection.intersect() && firstIntersection.getLine1Parameter() != 0) {
                startOnEdge = false;
            } else {
                startOnEdge = true;
            }
        }
        return startOnEdge;
    }

    /**
     * @param currentStep data of the next sweep step to make. This is the encapsulated current area and starting
     *                    point of the sweep relative to the sweep start that is sufficient to continue sweep.
     * @param sStart      start point of the sweep.
     * @param sEnd        end point of the sweep.
     * @return the set of all areas that are intersected while sweeping from the {@code currentStep}s area in
     * direction of {@code sEnd} and starting at the progress {@code currentStep.nextSweepProgress} of the sweep.
     */
    private static Set<Area> sweepToDestinationAreas(SweepStepData currentStep, Vector2D sStart, Vector2D sEnd) {
        Set<Area> destAreas = new HashSet<>();
        // Only border lines hit at or after the step's progress are kept, in ascending order of
        // progress along the sweep.
        TreeMap<LinesTest, Line> xLines = getIntersectedLines(currentStep, sStart, sEnd);
        Area currentArea = currentStep.nextArea;

        if (xLines.size() > 0) {
            IntersectionType type = analyzeIntersection(currentArea, sStart, sEnd, xLines);
            Set<SweepStepData> nextData = new HashSet<>();
            // These types leave the current area through the crossed line(s). The sweep continues
            // in the connected areas at the crossing's progress.
            if (type.isAreaChangingType()) {
                // test2 is null when only one line is ahead. Only the types that use the second
                // line read it.
                List<LinesTest> lTests = keysAsList(xLines, 2);
                nextData = getNextStepAreasFromCrossedLines(currentArea, sStart, sEnd, lTests.get(0),
                        lTests.get(1), xLines, type);
                LinesTest firstIntersection = getFirstKeyWithIntersection(xLines, type.involvedLines());
                // An exact 1 means the crossing lies at the sweep end. That end point is on this
                // area's border, so the area is a result as well.
                if (firstIntersection.getLine1Parameter() == 1) {
                    destAreas.add(currentArea);
                }
            } else if (sweepFinished(xLines, type)) {
                destAreas.add(currentArea);
            } else {
                // For inward or non-leaving types, the sweep stays in this area and restarts just
                // behind the first intersection. The assert guards that the progress strictly
                // grows there.
                double nextSweepProgress = computeSmallestHigherProgress(currentArea, sStart, sEnd, xLines, type);
                assert nextSweepProgress > currentStep.nextSweepProgress;
                SweepStepData tmpStepData = new SweepStepData(currentArea, nextSweepProgress);
                nextData.add(tmpStepData);
            }

            // Results of all follow-up steps are merged. A step in the same area must have moved
            // forward, which the assert checks.
            for (SweepStepData sData : nextData) {
                assert sData.nextArea != currentArea || sData.nextSweepProgress > currentStep.nextSweepProgress;
                destAreas.addAll(sweepToDestinationAreas(sData, sStart, sEnd));
            }
        } else {
            // No border line is hit ahead, so the rest of the sweep stays in this area.
            destAreas.add(currentArea);
        }


        return destAreas;
    }

    /**
     * A sweep is finished, if {@code type} is {@code IntersectionType.PSEUDO_INTERSECTION}, or if the first
     * intersection of {@code xLines} lies at the sweep end.
     *
     * @param xLines all lines that intersect the sweep start and end points in the current area.
     * @param type   intersection type that {@code xLines} has.
     * @return {@code true} iff the intersection is the end of the sweep.
     */
    private static boolean sweepFinished(TreeMap<LinesTest, Line> xLines, IntersectionType type) {
        boolean finished;
        // A pseudo intersection only runs along the border, so nothing further is crossed.
        if (type == IntersectionType.PSEUDO_INTERSECTION) {
            finished = true;
        } else {
            finished = false;
        }
        if (!finished) {
            LinesTest firstIntersection = getFirstKeyWithIntersection(xLines, type.involvedLines());
            // Progress 1 is the sweep end point. The comparison is exact.
            if (firstIntersection.getLine1Parameter() == 1) {
                finished = true;
            } else {
                finished = false;
            }
        }
        return finished;
    }

    /**
     * @param xLines      set of all lines that intersect the end and start of the sweep in the current area.
     * @param searchSpace number of lines to consider, starting with the lowest intersection parameter value on
     *                    line 1 of the sweep.
     * @return the first intersection test in {@code xLines} within the {@code searchSpace} that has an
     * intersection point.
     */
    private static LinesTest getFirstKeyWithIntersection(TreeMap<LinesTest, Line> xLines, int searchSpace) {
        LinesTest foundTest = null;
        LinesTest tmpTest = xLines.firstKey();
        // Keys are visited in ascending progress. The result is null if none of the first
        // searchSpace keys has a point intersection, e.g. an overlapping line.
        for (int i = 0; i < searchSpace && tmpTest != null && foundTest == null; i++) {
            if (tmpTest.getIntersection() != null) {
                foundTest = tmpTest;
            } else {
                tmpTest = xLines.higherKey(tmpTest);
            }
        }
        return foundTest;
    }

    /**
     * Return the sweep progress of the test point just behind the first intersection, capped at 1.
     *
     * @param currentArea area that is intersected by the sweep start/end points.
     * @param sStart      start of the sweep.
     * @param sEnd        end of the sweep.
     * @param xLines      lines that intersect the sweep in the current area.
     * @param type        intersection type of the {@code xLines} in the current area.
     * @return sweep progress value just behind the first intersection.
     */
    private static double computeSmallestHigherProgress(Area currentArea, Vector2D sStart, Vector2D sEnd,
            TreeMap<LinesTest, Line> xLines, IntersectionType type) {
        assert xLines.firstKey().getIntersection() != null || type.involvedLines() == 2;
        // Two keys are searched because the first key may overlap the sweep without a point
        // intersection, as the assert allows.
        LinesTest test = getFirstKeyWithIntersection(xLines, 2);
        Vector2D startToEnd = sEnd.createSubtracted(sStart);
        Vector2D forwardInsidePoint =
                new Vector2D(getInsideOutsideTestPoints(currentArea, sStart, sEnd, test)[1]);
        Vector2D startToForwardInsidePoint = forwardInsidePoint.createSubtracted(sStart);
        // Distance to the forward test point divided by the sweep length. Example: length 10,
        // intersection 4 from the start, offset 0.005 gives 0.4005. The cap keeps a test point
        // past sEnd at progress 1.
        double nextSweepProgress = Math.min(1, startToForwardInsidePoint.norm() / startToEnd.norm());
        return nextSweepProgress;
    }

    /**
     * Return the areas that are connected to the one or two lines starting at the current area through which the
     * current sweep goes.
     * <p>
     * The case where two lines/walls are intersected by the current sweep step implies that these lines share
     * their point of intersection.
     * </p>
     *
     * @param currentArea area that is to be left by the current sweep step.
     * @param sStart      start point of the sweep.
     * @param sEnd        end point of the sweep.
     * @param test1       first line test in the {@code xLines} in the {@code currentArea}.
     * @param test2       second line test in the {@code xLines} in the {@code currentArea}.
     * @param xLines      set of all lines that intersect the sweep start and sweep end.
     * @param type       intersection type of the sweep step being made.
     * @return all sweep step data that are accessible as a next sweep step, keeping the sweep progress the same.
     */
    private static Set<SweepStepData> getNextStepAreasFromCrossedLines(Area currentArea, Vector2D sStart,
            Vector2D sEnd, LinesTest test1, LinesTest test2, TreeMap<LinesTest, Line> xLines,
            IntersectionType type) {
        Set<SweepStepData> nextData = new HashSet<>();
        List<LinesTest> crossedLines = new ArrayList<>();
        // The types that stay inside also continue in the current area just behind the
        // intersection. The types that use the second line leave through it.
        switch (type) {
            case CROSSED_LINE_OUTWARD:
                crossedLines.add(test1);
                break;
            case SEMI_CROSSED_VERTEX_OUTWARD:
            case GRAZED_INSIDE:
                crossedLines.add(test1);
                double nextProgress = computeSmallestHigherProgress(currentArea, sStart, sEnd, xLines, type);
                nextData.add(new SweepStepData(currentArea, nextProgress));
                break;
            case VERTEX_CROSSED_OUTWARD:
                crossedLines.add(test1);
                crossedLines.add(test2);
                break;
            case CROSSED_SECOND_OUTWARD:
            case GRAZED_OUTSIDE:
                crossedLines.add(test2);
                break;
            // With assertions disabled, an unlisted type leaves crossedLines empty, and get(0)
            // below throws IndexOutOfBoundsException.
            default:
                assert false : "unkown type: " + type;
        }
        assert crossedLines.size() <= type.involvedLines();
        // Two crossed lines must meet at the same point, the vertex the sweep passes.
        assert crossedLines.size() == 1 || test1.getIntersection().equals(test2.getIntersection());

        Set<Area> areas = getConnectedAreas(xLines.get(crossedLines.get(0)));
        if (crossedLines.size() > 1) {
            assert crossedLines.size() == 2;
            areas.addAll(getConnectedAreas(xLines.get(crossedLines.get(1))));
        }
        // Every follow-up step starts at the crossing's progress. For two lines this is one shared
        // point, so the first line's parameter serves for both.
        SweepStepData factory = SweepStepData.getSameProgressFactory(crossedLines.get(0)
                .getLine1Parameter());
        nextData.addAll(factory.forAreas(areas));
        return nextData;
    }

    /**
     * Return the set of keys as a list from the {@code xLines} list of intersections. Only the first {@code numOfEntries}
     * elements are returned, even if the {@code xLines} map contains more elements. If the size of the map is smaller
     * than the number of desired elements, null entries are added to the returned list.
     *
     * @param xLines     list of intersections to return the keys of.
     * @param numOfEntries  number of elements to return.
     * @return a list of all keys of {@code xLines} with exactly {@code numOfEntries} elements.
     */
    private static List<LinesTest> keysAsList(TreeMap<LinesTest, Line> xLines, int numOfEntries) {
        List<LinesTest> keys = new ArrayList<>(numOfEntries);
        // firstKey throws NoSuchElementException on an empty map. The caller only gets here with
        // at least one entry.
        LinesTest currentKey = xLines.firstKey();
        for (int i = 0; i < numOfEntries; i++) {
            if (currentKey != null) {
                keys.add(currentKey);
                currentKey = xLines.higherKey(currentKey);
            } else {
                keys.add(null);
            }
        }
        assert keys.size() == numOfEntries;

        return keys;
    }

    /**
     * @param line a line that serves as a cross section between two areas.
     * @return A set of all areas that are connected. Empty, if {@code line} is not {@code line.isConnected()}.
     * Otherwise, a set of all areas that are connected to that line.
     */
    private static Set<Area> getConnectedAreas(Line line) {
        Set<Area> connectedAreas = new HashSet<>();
        // An unconnected line leads to no area, so a sweep leaving through it adds no follow-up
        // step.
        if (line.isConnected()) {
            for (Line conLine : line.getConnectedLines()) {
                assert conLine.isConnected();
                connectedAreas.add(conLine.getParent());
            }
        }
        return connectedAreas;
    }

    /**
     * Return a list of the intersection lines between the given sweep start and end points, which takes the area
     * of {@code stepData} and its sweep progress into account.
     *
     * @param stepData data of the next sweep step to make. This is the encapsulated current area and starting
     *                    point of the sweep relative to the sweep start that is sufficient to continue sweep.
     * @param sStart      sweep start.
     * @param sEnd        sweep end.
     * @return list of all intersection and overlap tests between the sweep and lines of the given area.
     */
    private static TreeMap<LinesTest, Line> getIntersectedLines(SweepStepData stepData, Vector2D sStart, Vector2D sEnd) {
        // With consistency to equals, distinct tests never compare as 0. Each border line
        // therefore keeps its own key, which the assert on put relies on.
        Comparator<LinesTest> byDistSorter = new DistToIntersectionComparator(true);
        TreeMap<LinesTest, Line> xLines = new TreeMap<>(byDistSorter);
        Line2D lineBetweenPoints = Line2DFactory.newLine(sStart, sEnd);
        for (Line line : stepData.nextArea.getBorder()) {
            LinesTest test = new LinesTest(lineBetweenPoints, line.asLine2D(), 0, 0);
            boolean addLine = false;
            if (test.getIntersection() != null) {
                // A point crossing is kept only if it lies on both segments and not behind the
                // current progress. A crossing exactly at the current progress is kept.
                addLine = test.isIntersectionWithinSegments() &&
                        test.getLine1Parameter() >= stepData.nextSweepProgress;
            } else if (test.areLinesIdentitcal()) {
                assert test.getLine2p1Parameter() < test.getLine2p2Parameter();
                addLine = test.haveCommonSegment();
                addLine = addLine && test.getLine2p2Parameter() >= stepData.nextSweepProgress;
            }
            if (addLine) {
                Line replaced = xLines.put(test, line);
                assert replaced == null;
            }
        }
        return xLines;
    }

    /**
     * @param area   current area of the sweep.
     * @param sStart start of the complete sweep.
     * @param sEnd   end of the complete sweep.
     * @param xLines lines intersected by the sweep; only the first two entries are used to determine the
     *               intersection type.
     * @return an intersection type object for the intersection between {@code xLines} and the sweep line
     *               for the given {@code area}.
     */
    private static IntersectionType analyzeIntersection(Area area, Vector2D sStart,
            Vector2D sEnd, TreeMap<LinesTest,Line> xLines) {
        IntersectionType type;

        // Only the two nearest tests decide the type. Further keys are ignored here.
        LinesTest line1Test = xLines.firstKey();
        LinesTest line2Test = xLines.higherKey(line1Test);

        if (line1Test.areLinesIdentitcal()) {
            assert line2Test == null || !line2Test.areLinesIdentitcal();
            type = handleFirstLinePathIdentical(area, sStart, sEnd, line1Test, line2Test);
        } else if (line2Test != null && line2Test.areLinesIdentitcal()) {
            type = handleSecondLinePathIdentical(area, sStart, sEnd, line1Test, line2Test);
        } else {
            // At a vertex the second test must end at the same point, because both border lines
            // meet there.
            boolean vertexIntersection = line1Test.isIntersectionLine2Endpoint();
            assert !vertexIntersection || (line2Test != null && line2Test.isIntersectionLine2Endpoint());
            // Points just before and just after the crossing decide the type. Same side means the
            // sweep only touched the border. Otherwise it went inward or outward.
            Vector2D[] testPoints = getInsideOutsideTestPoints(area, sStart, sEnd, line1Test);
            Polygon2D poly = area.createPoly();
            boolean p1Inside = poly.contains(testPoints[0]);
            boolean p2Inside = poly.contains(testPoints[1]);
            if (p1Inside == p2Inside) {
                if (p1Inside) {
                    type = IntersectionType.GRAZED_INSIDE;
                } else {
                    type = IntersectionType.GRAZED_OUTSIDE;
                }
            } else if (p1Inside) {
                if (vertexIntersection) {
                    type = IntersectionType.VERTEX_CROSSED_OUTWARD;
                } else {
                    type = IntersectionType.CROSSED_LINE_OUTWARD;
                }
            } else {
                if (vertexIntersection) {
                    type = IntersectionType.VERTEX_CROSSED_INWARD;
                } else {
                    type = IntersectionType.CROSSED_LINE_INWARD;
                }
            }
        }
        return type;
    }

    /**
     * Differentiate the intersection types if the first line test overlaps the sweep line.
     *
     * @param area        current area between the sweep start and end.
     * @param sStart      start of the complete sweep.
     * @param sEnd        end of the complete sweep.
     * @param line1Test   path identical line to the current sweep line.
     * @param line2Test   second line test, may be {@code null}.
     * @return {@link IntersectionType#PSEUDO_INTERSECTION} if there is no second line, otherwise
     * {@link IntersectionType#CROSSED_SECOND_INWARD} or {@link IntersectionType#CROSSED_SECOND_OUTWARD},
     * depending on whether the point behind the second line lies inside the area.
     */
    private static IntersectionType handleFirstLinePathIdentical(Area area, Vector2D sStart, Vector2D sEnd,
            LinesTest line1Test, LinesTest line2Test) {
        IntersectionType type;
        // Without a second line the sweep only runs along the border, so nothing is entered or
        // left.
        if (line2Test == null) {
            type = IntersectionType.PSEUDO_INTERSECTION;
        } else {
            Vector2D[] testPoints = getInsideOutsideTestPoints(area, sStart, sEnd, line2Test);
            Polygon2D poly = area.createPoly();
            // Only the point behind the second line decides whether the sweep goes inward or
            // outward.
            if (poly.contains(testPoints[1])) {
                type = IntersectionType.CROSSED_SECOND_INWARD;
            } else {
                type = IntersectionType.CROSSED_SECOND_OUTWARD;
            }
        }
        return type;
    }

    /**
     * Differentiate the intersection types if the second line test overlaps the sweep line. The first line test
     * is expected to intersect at an end point of its wall line.
     *
     * @param area        current area between the sweep start and end.
     * @param sStart      start of the complete sweep.
     * @param sEnd        end of the complete sweep.
     * @param line1Test   line test with an intersection at a vertex.
     * @param line2Test   path identical line to the current sweep line.
     * @return {@link IntersectionType#SEMI_CROSSED_VERTEX_OUTWARD} or
     * {@link IntersectionType#SEMI_CROSSED_VERTEX_INWARD}, depending on whether the point before the vertex lies
     * inside the area.
     */
    private static IntersectionType handleSecondLinePathIdentical(Area area, Vector2D sStart, Vector2D sEnd,
            LinesTest line1Test, LinesTest line2Test) {
        IntersectionType type;
        assert line1Test.isIntersectionLine2Endpoint();
        Vector2D[] testPoints = getInsideOutsideTestPoints(area, sStart, sEnd, line1Test);
        Polygon2D poly = area.createPoly();
        // Only the point before the vertex decides. Beyond it the sweep runs along the overlapping
        // second line.
        if (poly.contains(testPoints[0])) {
            type = IntersectionType.SEMI_CROSSED_VERTEX_OUTWARD;
        } else {
            type = IntersectionType.SEMI_CROSSED_VERTEX_INWARD;
        }
        return type;
    }

    /**
     * Returns two points along the sweep line that lie just before and just after the intersection point of the
     * given test.
     *
     * @param area        area whose border lines limit the distance of the test points.
     * @param sStart      start of the complete sweep.
     * @param sEnd        end of the complete sweep.
     * @param testWithIntersection one point intersection test between the sweep line and a wall line.
     * @return the point before the intersection (in sweep direction) and the point after it.
     */
    private static Vector2D[] getInsideOutsideTestPoints(Area area, Vector2D sStart, Vector2D sEnd,
            LinesTest testWithIntersection) {
        boolean vertexIntersection = testWithIntersection.isIntersectionLine2Endpoint();
        // At a vertex two border lines end in the intersection, so the test segment may touch
        // both. A plain crossing allows one.
        int maxIntersections = vertexIntersection ? 2 : 1;
        Vector2D intersection = new Vector2D(testWithIntersection.getIntersection());
        Vector2D direction = scaleDirection(sEnd.createSubtracted(sStart), intersection, area, maxIntersections);
        Vector2D testPoint1 = intersection.createSubtracted(direction);
        Vector2D testPoint2 = intersection.createAdded(direction);
        return new Vector2D[]{testPoint1, testPoint2};
    }

    /**
     * @param direction vector in the direction of the sweep.
     * @param fixPoint mid-point around which the test segment is placed.
     * @param area area whose border lines are tested against the test segment.
     * @param maxIntersections maximum number of border lines the test segment may intersect.
     * @return a vector in the given direction, starting at a length of half of {@link #EPSILON_DISTANCE} and
     * halved until the segment {@code fixPoint} +/- the previous length intersects at most
     * {@code maxIntersections} border lines of {@code area}.
     */
    private static Vector2D scaleDirection(Vector2D direction, Vector2D fixPoint, Area area,
            int maxIntersections) {
        // d starts at EPSILON_DISTANCE. Each pass tests fixPoint +/- d and then halves d, so the
        // returned vector is half of the last accepted offset. Its test points stay inside a
        // segment verified to hit no extra border line. Example: first pass at +/-0.01 accepted,
        // 0.005 returned.
        Vector2D d = direction.createScaled(EPSILON_DISTANCE / direction.norm());
        SweepStepData dummyStep = new SweepStepData(area, 0);
        Vector2D testPoint1;
        Vector2D testPoint2;
        do {
            testPoint1 = fixPoint.createAdded(d);
            testPoint2 = fixPoint.createSubtracted(d);
            d.scale(0.5);
        } while (getIntersectedLines(dummyStep, testPoint1, testPoint2).size() > maxIntersections);
        return d;
    }

    /**
     * How the sweep meets the current area's border at the nearest intersection(s) ahead. Inward
     * and outward refer to the current area.
     */
    protected enum IntersectionType {
        /**
         * The first line overlaps the sweep line and no further line is intersected.
         */
        PSEUDO_INTERSECTION,
        /**
         * The sweep crosses a single line from the inside to the outside of the area.
         */
        CROSSED_LINE_OUTWARD,
        /**
         * The first line overlaps the sweep line; the point behind the second line lies outside of the area.
         */
        CROSSED_SECOND_OUTWARD,
        /**
         * The sweep crosses a single line from the outside to the inside of the area.
         */
        CROSSED_LINE_INWARD,
        /**
         * The first line overlaps the sweep line; the point behind the second line lies inside of the area.
         */
        CROSSED_SECOND_INWARD,
        /**
         * The sweep crosses a vertex of the area from the inside to the outside.
         */
        VERTEX_CROSSED_OUTWARD,
        /**
         * The sweep crosses a vertex of the area from the outside to the inside.
         */
        VERTEX_CROSSED_INWARD,
        /**
         * The sweep touches the border, but the points before and after the intersection both lie inside.
         */
        GRAZED_INSIDE,
        /**
         * The sweep touches the border, but the points before and after the intersection both lie outside.
         */
        GRAZED_OUTSIDE,
        /**
         * The second line overlaps the sweep line and the point before the vertex lies inside of the area.
         */
        SEMI_CROSSED_VERTEX_OUTWARD,
        /**
         * The second line overlaps the sweep line and the point before the vertex lies outside of the area.
         */
        SEMI_CROSSED_VERTEX_INWARD;

        /**
         * @return {@code true} iff this type of intersection leads the sweep into the areas connected to the
         * crossed line(s).
         */
        public boolean isAreaChangingType() {
            // The inward types and the pseudo intersection return false. These either finish the
            // sweep or continue it in the same area.
            boolean lineCrossing = false;
            switch (this) {
                case CROSSED_LINE_OUTWARD:
                case GRAZED_INSIDE:
                case SEMI_CROSSED_VERTEX_OUTWARD:
                case VERTEX_CROSSED_OUTWARD:
                case CROSSED_SECOND_OUTWARD:
                case GRAZED_OUTSIDE:
                    lineCrossing = true;
                    break;
            }
            return lineCrossing;
        }

        /**
         * @return number of lines that are involved in this intersection for the current area.
         */
        public int involvedLines() {
            // Types with a vertex, an overlap or a touch involve two lines. This count limits the
            // keys searched for the first point intersection.
            int involvedLines = 1;
            switch (this) {
                case GRAZED_INSIDE:
                case SEMI_CROSSED_VERTEX_OUTWARD:
                case VERTEX_CROSSED_OUTWARD:
                case CROSSED_SECOND_OUTWARD:
                case GRAZED_OUTSIDE:
                case CROSSED_SECOND_INWARD:
                case VERTEX_CROSSED_INWARD:
                case SEMI_CROSSED_VERTEX_INWARD:
                    involvedLines = 2;
                    break;
            }
            return involvedLines;
        }
    }

    /**
     * Step in the recursive sweep: an area plus the progress from which its border lines count.
     */
    private static class SweepStepData {
        /**
         * Area that the sweep step is about to make a decision upon, from which area it next shall continue.
         */
        final Area nextArea;
        /**
         * Position of the sweep to continue in {@code nextArea}.
         */
        final double nextSweepProgress;
        /**
         * Only set on factory instances. Ordinary steps keep 0.0 here.
         */
        private double defaultNextSweepProgress;

        public SweepStepData(Area nextArea, double nextSweepProgress) {
            this.nextArea = nextArea;
            this.nextSweepProgress = nextSweepProgress;
        }

        /**
         * @return a new {@code SweepStepData} instance with the given {@code area} and the default sweep progress
         * of this instance.
         */
        public SweepStepData forArea(Area area) {
            return new SweepStepData(area, defaultNextSweepProgress);
        }

        /**
         * @return this {@link SweepStepData#forArea(Area)} method for each of the given {@code areas}.
         */
        public List<SweepStepData> forAreas(Collection<Area> areas) {
            List<SweepStepData> list = new ArrayList<>();
            for (Area area : areas) {
                list.add(forArea(area));
            }
            return list;
        }

        public void setDefaultProgress(double progress) {
            defaultNextSweepProgress = progress;
        }

        /**
         * A new factory instance for {@code SweepStepData}, which contains {@code null} as nextArea and
         * -1 as its own sweep progress.
         *
         * @param defaultProgress progress stored in the factory as default value for the next sweep progress
         *                        for further step data computations.
         * @return a new factory instance for {@code SweepStepData}.
         */
        public static SweepStepData getSameProgressFactory(double defaultProgress) {
            // A null area and progress -1 mark a factory. It only creates steps and is never swept
            // itself.
            SweepStepData factory = new SweepStepData(null, -1);
            factory.defaultNextSweepProgress = defaultProgress;
            return factory;
        }

        @Override
        public String toString() {
            return nextArea + ", " + nextSweepProgress;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals;
            if (o instanceof SweepStepData) {
                SweepStepData e = (SweepStepData) o;
                equals = nextSweepProgress == e.nextSweepProgress;
                equals = equals && defaultNextSweepProgress == e.defaultNextSweepProgress;
                equals = equals && nextArea.equals(e.nextArea);
            } else {
                equals = false;
            }
            return equals;
        }
    }
}
