/*
 * Graham scan: points are shifted so that the lowest, then leftmost, point becomes the origin.
 * They are sorted by polar angle and walked once, and a point is dropped whenever the last two
 * kept points and the next one do not make a strict left turn. With more than three points the
 * hull is built from new Vector2D objects.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConvexHullGrahamScan {

	public static final Comparator<Vector2D> SORT_BY_ANGLE =
	new Comparator<Vector2D>() {
		@Override
		public int compare(Vector2D o1, Vector2D o2) {
			// Relative to the pivot every y is at least 0, so angles lie in [0, π]. Equal angles
			// put the smaller |x| first, which puts the pivot ahead of points to its right.
			final double a1 = Math.atan2(o1.y, o1.x);
			final double a2 = Math.atan2(o2.y, o2.x);

			int sgn = (int) Math.signum(a1 - a2);
			if (sgn == 0)
				sgn = (int) Math.signum((Math.abs(o1.x)) - (Math.abs(o2.x)));

			return sgn;
		}
	};

	public static List<Vector2D> computeHull(List<Vector2D> pointsIn) {
		// Three or fewer points come back as a new list holding the same objects, unsorted and
		// unchecked.
		if (pointsIn.size() <= 3) {
			return new ArrayList<Vector2D>(pointsIn);
		}

		final int pivotIdx = getIndexOfLowestY(pointsIn);
		final double pivotY = pointsIn.get(pivotIdx).y;
		final double pivotX = pointsIn.get(pivotIdx).x;

		final ArrayList<Vector2D> points = new ArrayList<Vector2D>(pointsIn.size());
		for (Vector2D p : pointsIn) {
			points.add(new Vector2D(p.x - pivotX, p.y - pivotY));
		}

		Collections.sort(points, SORT_BY_ANGLE);


		int currentIdx = getIndexOfLowestY(points);

		ArrayList<Vector2D> hull = new ArrayList<Vector2D>();
		for (int i = 0; i < points.size(); i++) {
			Vector2D p = points.get(currentIdx++ % points.size());

			removeInvalidated(hull, p);

			hull.add(p);
		}

		removeInvalidated(hull, hull.get(0));

		for (Vector2D p : hull)
			p.setTo(p.x + pivotX, p.y + pivotY);

		return hull;
	}

	private final static void removeInvalidated(ArrayList<Vector2D> tmpHull, Vector2D p) {
		while (tmpHull.size() >= 2) {
			final int lastIdx = tmpHull.size()-1;

			if (isLeftTurn(tmpHull.get(lastIdx-1), tmpHull.get(lastIdx), p))
				break;

			tmpHull.remove(lastIdx);
		}
	}

	private final static boolean isLeftTurn(Vector2D p1, Vector2D p2, Vector2D p3) {
		double v1x = p2.x-p1.x;
		double v1y = p2.y-p1.y;
		double v2x = p3.x-p1.x;
		double v2y = p3.y-p1.y;

		// Example: p1 (0,0), p2 (1,0), p3 (1,1) gives 1*1 - 1*0 = 1 > 0, a left turn, while
		// collinear points give 0 and do not count as a left turn.
		double crossproduct = v2y*v1x-v2x*v1y;
		return crossproduct > 0.0;
	}

	private final static int getIndexOfLowestY(List<Vector2D> list) {
		int index = 0;
		Vector2D currentPoint = list.get(index);

		for (int i = 1; i < list.size(); i++) {
			Vector2D tmpPoint = list.get(i);

			if (tmpPoint.y > currentPoint.y) {
				continue;
			} else if (tmpPoint.y == currentPoint.y
					&& tmpPoint.x >= currentPoint.x) {
				continue;
			}

			index = i;
			currentPoint = tmpPoint;
		}

		return index;
	}
}
