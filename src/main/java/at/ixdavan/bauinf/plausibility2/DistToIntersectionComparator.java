package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.Comparator;

/**
 * Orders intersection tests of one sweep line by progress along it. Tests with different sweep
 * lines throw IllegalArgumentException.
 */
public class DistToIntersectionComparator implements Comparator<LinesTest> {

    /**
     * If true, distinct tests never compare as 0, so sorted maps keep them all.
     */
    private final boolean consistentWithEquals;

    public DistToIntersectionComparator(boolean consistentWithEquals) {
        this.consistentWithEquals = consistentWithEquals;
    }

    @Override
    public int compare(LinesTest lTest1, LinesTest lTest2) {
        assert lTest1.areLinesIdentitcal() || lTest1.intersect();
        assert lTest2.areLinesIdentitcal() || lTest2.intersect();

        if (!GeometricToolkit.linesEqual(lTest1.getLine1(), lTest2.getLine1())) {
            String msg = "First lines of passed tests must be equal. Test 1: ";
            msg += lTest1 + " Test 2: " + lTest2;
            throw new IllegalArgumentException(msg);
        }

        // An overlapping test is ranked by the smaller end parameter, where the overlap begins.
        double param1 = getCompareParameter(lTest1);
        double param2 = getCompareParameter(lTest2);
        int signum = (int) Math.signum(param1 - param2);
        if (signum == 0 && !lTest1.equals(lTest2)) {
            assert !GeometricToolkit.linesEqual(lTest1.getLine2(), lTest2.getLine2());
            // the intersection on line 1 is identical
            // now we have to resort to the orientation of the two lines of the tests
            signum = getSecondarySignum(lTest1, lTest2);

            // if the tests are still not different, but if the sorting should
            // still be consistent with equals, resort to hash codes, but return
            // at least -1/+1 so that the test objects occur next to each other
            // in ordered collections
            if ((signum == 0) && consistentWithEquals && !lTest1.equals(lTest2)) {
                signum = Integer.compare(lTest1.hashCode(), lTest2.hashCode());
                assert signum != 0;
            }
        }

        return signum;
    }

    private static double getCompareParameter(LinesTest lTest) {
        double compareParam;
        if (lTest.getIntersection() != null) {
            compareParam = lTest.getLine1Parameter();
        } else {
            assert lTest.areLinesIdentitcal();
            assert GeometricToolkit.linesHaveCommonEndpoint(lTest.getCommonSegment(), lTest.getLine2());
            compareParam = Math.min(lTest.getLine2p1Parameter(), lTest.getLine2p2Parameter());
        }
        return compareParam;
    }

    private int getSecondarySignum(LinesTest lTest1, LinesTest lTest2) {
        Vector2D intersection;
        // At a tie at least one test has a point intersection. An overlapping test takes the other
        // test's point as the common point.
        if (lTest1.getIntersection() != null) {
            intersection = lTest1.getIntersection();
        } else {
            intersection = lTest2.getIntersection();
        }
        if (intersection == null) {
            System.out.println("h");
        }
        Vector2D commonPoint = new Vector2D(intersection);
        // The far endpoint of each border line gives its direction away from the common point.
        Vector2D line1NonCommon = getNonIntersectionPoint(lTest1.getLine2(), commonPoint);
        Vector2D line2NonCommon = getNonIntersectionPoint(lTest2.getLine2(), commonPoint);
        // subtract on end points and normalize to a length of 0.01
        Vector2D direction1 = line1NonCommon.subtract(commonPoint);
        direction1.scale(0.01 / direction1.norm());
        Vector2D direction2 = line2NonCommon.subtract(commonPoint);
        direction2.scale(0.01 / direction2.norm());

        // orientation to compare with is line 1 of lTest1
        Vector2D pathP1 = new Vector2D(lTest1.getLine1().p1());
        Vector2D pathP2 = new Vector2D(lTest1.getLine1().p2());
        // This direction points from p2 to p1 of the sweep line. Example with all points 0.01 from
        // the common point: a border line along it gives distance 0, a perpendicular one about
        // 0.0141, an opposite one 0.02.
        Vector2D pathDirection = pathP1.createSubtracted(pathP2);
        pathDirection.scale(0.01 / pathDirection.norm());
        // sorting is over the distance between the point given by the
        // orientation we compare with and the points given by the
        // direction of each of the lines 2 of the tests; all of these
        // points have the same distance of 0.01 to the common point
        Vector2D pathComparePoint = pathDirection.add(commonPoint);
        double dist1 = pathComparePoint.dist(direction1.add(commonPoint));
        double dist2 = pathComparePoint.dist(direction2.add(commonPoint));
        return (int) Math.signum(dist1 - dist2);
    }

    private Vector2D getNonIntersectionPoint(Line2D line, Vector2D intersection) {
        Vector2D p1 = new Vector2D(line.p1());
        Vector2D nonIntersection;
        if (p1.equals(intersection)) {
            // p2 is not the same as p1 (is a line without identical Points)
            nonIntersection = new Vector2D(line.p2());
        } else {
            nonIntersection = new Vector2D(line.p1());
        }
        return nonIntersection;
    }
}
