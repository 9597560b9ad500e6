package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class implements the Marriage Before Conquest Algorithm to compute the convex hull of a set of points. The
 * actual algorithm is split up into several methods, the main entry point is the computeMBC function.
 * 
 */
public class ConvexHullMBC {

    /**
     * Compares by x only. Equal x compares as equal, and Collections.sort keeps such points in
     * their input order.
     */
    private static final Comparator<Vector2D> X_COMPONENT_POINT_COMPARATOR = new Comparator<Vector2D>() {
        public int compare(Vector2D o1, Vector2D o2) {
            return Double.compare(o1.x, o2.x);
        }
    };

    /**
     * Splits the points by the line through the leftmost and rightmost points and runs the same
     * upper-hull routine on both halves. The lower half is mirrored (y negated), so its lower hull
     * becomes an upper hull. An empty list leaves the extremes null and fails with a
     * NullPointerException.
     */
    private static List<Vector2D> computeMBC(List<Vector2D> points) {
        // this function computes the convex hull of the given point set using
        // the MBC algorithm
        // determine extremum points
        Vector2D pMaxX = null;
        Vector2D pMinX = null;
        double maxX = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;

        // find the two extremum points
        for (Vector2D point : points) {
            double x = point.x;
            if (x >= maxX) {
                if (x > maxX || pMaxX == null || point.y > pMaxX.y) {
                    pMaxX = point;
                    maxX = x;
                }
            }
            if (x <= minX) {
                if (x < minX || pMinX == null || point.y > pMinX.y) {
                    pMinX = point;
                    minX = x;
                }
            }
        }

        // compute the line segment connecting the two extrumum points
        double separationLineSlope = (new MBCline(pMinX, pMaxX)).slope;
        // create two point sets, one for the half set above the hull split
        // line, one for the lower part including the split line points
        List<Vector2D> upperHullPoints = new ArrayList<Vector2D>();
        List<Vector2D> lowerHullPoints = new ArrayList<Vector2D>();

        // distribute the points
        for (Vector2D p : points) {
            if (p == pMinX || p == pMaxX) {
                continue;
            }
            // compute the reference y for the given hull split line
            double lineY = pMinX.y + (p.x - minX) * separationLineSlope;
            // Points exactly on the line go to the lower half.
            if (p.y > lineY) {
                // above the separation line
                upperHullPoints.add(p);
            } else {
                // below or on the line
                Vector2D pSub = new Vector2D(p.x, -p.y);
                // A new mirrored vector leaves the caller's point untouched; it is flipped back
                // after the lower hull is computed.
                lowerHullPoints.add(pSub);
            }
        }

        // add the two extrumum points to both half hulls which are later put
        // together
        upperHullPoints.add(pMinX);
        // The extremes are forced into both halves so that each half hull spans the full x range.
        upperHullPoints.add(pMaxX);
        lowerHullPoints.add(new Vector2D(pMinX.x, -pMinX.y));
        lowerHullPoints.add(new Vector2D(pMaxX.x, -pMaxX.y));

        // compute both halfs
        List<Vector2D> completeHull = computeHalfHullPoints(upperHullPoints);
        for (Vector2D p : computeHalfHullPoints(lowerHullPoints)) {
            // invert the transformation made for the lower points
            p.setTo(p.x, -p.y);
            // The extremes are skipped here because the upper half already contributed them.
            if (!p.equals(pMinX) && !p.equals(pMaxX)) {
                completeHull.add(p);
            }
        }

        double cx = 0;
        double cy = 0;
        for (Vector2D p : completeHull) {
            cx += p.x;
            cy += p.y;
        }
        final double centerX = cx / completeHull.size();
        final double centerY = cy / completeHull.size();

        // sort by angle to make border consistency possible
        Collections.sort(completeHull, new Comparator<Vector2D>() {

            // Angles are taken around the centroid of the hull points, in the range -pi to pi.
            public int compare(Vector2D o1, Vector2D o2) {
                double a1 = Math.atan2(o1.y - centerY, o1.x - centerX);
                double a2 = Math.atan2(o2.y - centerY, o2.x - centerX);
                return Double.compare(a1, a2);
            }
        });

        return completeHull;

    }

    /**
     * Sorts the given list in place. medianX is fixed once and reused for every pruning pass.
     * Example with 5 points: medianIdx = 2, the third point by x.
     */
    private static List<Vector2D> computeHalfHullPoints(List<Vector2D> points) {
        // sort all points by x coord
        Collections.sort(points, X_COMPONENT_POINT_COMPARATOR);
        // get the median point
        int medianIdx = points.size() / 2;
        double medianX = points.get(medianIdx).x;
        if (medianX == points.get(0).x) {
            // the bridge needs a point left of medianX; if the median has the smallest x, the
            // largest x is used instead
            medianX = points.get(points.size() - 1).x;
        }
        List<Vector2D> bridgePoints = points;

        // prune the point list until only the two bridge points remain
        while (bridgePoints.size() > 2) {
            bridgePoints = eliminateNonBridgePoints(bridgePoints, medianX);
        }

        // divide remaining points in to lower and upper part according to the
        // bridged segment
        List<Vector2D> highPoints = new ArrayList<Vector2D>(medianIdx);
        List<Vector2D> lowPoints = new ArrayList<Vector2D>(medianIdx);

        trimAndSplitSet(points, bridgePoints, highPoints, lowPoints);

        // recursively compute both parts
        if (highPoints.size() > 2) {
            highPoints = computeHalfHullPoints(highPoints);
        }
        if (lowPoints.size() > 2) {
            lowPoints = computeHalfHullPoints(lowPoints);
        }
        List<Vector2D> hull = new ArrayList<Vector2D>();
        hull.addAll(highPoints);
        hull.addAll(lowPoints);
        return hull;
    }

    /**
     * Sorts bridgePoints in place. The low set gets the left bridge endpoint and the high set the
     * right one. Points lying strictly between the bridge x values are dropped as interior. Other
     * points sharing a bridge endpoint's x are dropped too.
     */
    private static void trimAndSplitSet(List<Vector2D> points, List<Vector2D> bridgePoints,
            List<Vector2D> highPoints, List<Vector2D> lowPoints) {
        Collections.sort(bridgePoints, X_COMPONENT_POINT_COMPARATOR);
        lowPoints.add(bridgePoints.get(0));
        highPoints.add(bridgePoints.get(1));
        double bridgeHigh = bridgePoints.get(1).x;
        double bridgeLow = bridgePoints.get(0).x;
        for (Vector2D p : points) {
            double pX = p.x;
            if (pX > bridgeHigh) {
                highPoints.add(p);
            } else if (pX < bridgeLow) {
                lowPoints.add(p);
            }
        }
    }

    /**
     * Pairs the points as (0,1), (2,3), and so on. For an odd count the last point is never paired
     * and is carried over unchanged. Example with 5 points: 2 lines give 2 slopes and median
     * index 1.
     */
    private static List<Vector2D> eliminateNonBridgePoints(List<Vector2D> points, double medianX) {
        ArrayList<MBCline> lines = new ArrayList<MBCline>(points.size() / 2);
        List<Double> slopes = new ArrayList<Double>(points.size() / 2);
        for (int index = 0; index < points.size() - 1; ) {
            Vector2D start = points.get(index++);
            Vector2D end = points.get(index++);
            MBCline line = new MBCline(start, end);
            lines.add(line);
            slopes.add(line.slope);
        }
        Collections.sort(slopes);
        // For an even count this picks the upper median, e.g. index 2 of 4 slopes.
        double medianSlope = slopes.get(slopes.size() / 2);

        List<Vector2D> prunedPointList = null;
        // determine the maximum of the function along any line with the median
        // slope
        Vector2D topPoint = selectTopPoint(points, medianSlope);
        // the outermost points on that line; if they lie on both sides of medianX they are the
        // bridge
        Vector2D leftTop = topPoint;
        Vector2D rightTop = topPoint;
        for (Vector2D p : points) {
            if (GeometricToolkit.slope(p, topPoint) == medianSlope) {
                leftTop = p.x < leftTop.x ? p : leftTop;
                rightTop = p.x > rightTop.x ? p : rightTop;
            }
        }
        if (leftTop.x < medianX && rightTop.x >= medianX) {
            return new ArrayList<Vector2D>(Arrays.asList(leftTop, rightTop));
        }
        // A top point exactly at medianX counts as the right side.
        if (topPoint.x >= medianX) {
            prunedPointList = pruneIfTopGreaterMedian(lines, medianSlope);
        } else {
            prunedPointList = pruneIfTopSmallerMedian(lines, medianSlope);
        }
        if (points.size() % 2 == 1) {
            // add the last point in an uneven set
            prunedPointList.add(points.get(points.size() - 1));
        }

        return prunedPointList;
    }

    private static ArrayList<Vector2D> pruneIfTopSmallerMedian(ArrayList<MBCline> lines, double medianSlope) {
        ArrayList<Vector2D> prunedPointList = new ArrayList<Vector2D>(lines.size());
        for (MBCline l : lines) {
            if (l.slope >= medianSlope) {
                // the slope is not smaller than the median, drop smaller x point, of a
                // vertical pair (+infinity, p1 above p2) the lower one
                if (l.p1.x < l.p2.x) {
                    prunedPointList.add(l.p2);
                } else {
                    prunedPointList.add(l.p1);
                }
            } else {
                // point dropping not possible, we have to keep both points
                prunedPointList.add(l.p1);
                prunedPointList.add(l.p2);
            }
        }
        return prunedPointList;
    }

    private static ArrayList<Vector2D> pruneIfTopGreaterMedian(ArrayList<MBCline> lines, double medianSlope) {
        ArrayList<Vector2D> prunedPointList = new ArrayList<Vector2D>(lines.size());
        for (MBCline l : lines) {
            if (l.slope <= medianSlope) {
                // the slope is not larger than the median, drop larger x point, of a
                // vertical pair (-infinity, p1 below p2) the lower one
                if (l.p1.x < l.p2.x) {
                    prunedPointList.add(l.p1);
                } else {
                    prunedPointList.add(l.p2);
                }
            } else {
                // point dropping not possible, we have to keep both points
                prunedPointList.add(l.p1);
                prunedPointList.add(l.p2);
            }
        }
        return prunedPointList;
    }

    /**
     * Returns the point that maximises y - medianSlope * x, which is the first point a line of
     * that slope touches when lowered from above. On a tie the larger x wins. Example with slope
     * 1, top (2,2) and p (0,3): tmpY = 3 + (2-0)*1 = 5 > 2, so p replaces top.
     */
    private static Vector2D selectTopPoint(List<Vector2D> points, double medianSlope) {
        // use the brute force method to find the argmax f(x) for the last point
        // use the last point having the highest x as a starting value, is not
        // always the one with the required properties
        Vector2D topPoint = points.get(points.size() - 1);
        for (Vector2D p : points) {
            // for all lines in the plane, compute the straight line with the
            // slope for the median setting p in to the line function f as x and
            // find the argmax
            double tmpY = p.y + (topPoint.x - p.x) * medianSlope;
            if (tmpY > topPoint.y || (tmpY == topPoint.y && p.x > topPoint.x)) {
                topPoint = p;
            }
        }
        return topPoint;
    }

    /**
     * The slope is computed once in the constructor. Reassigning p1 or p2 later does not update
     * it.
     */
    private static class MBCline {
        double slope = 0;
        Vector2D p1;
        Vector2D p2;

        public MBCline(Vector2D p1, Vector2D p2) {
            this.p1 = p1;
            this.p2 = p2;
            computeSlope();
        }

        private void computeSlope() {
            slope = GeometricToolkit.slope(p1, p2);
        }
    }
}
