/*
 * Front end for convex hulls: the polygon variants pool every vertex of the given polygons, and
 * all paths pass the points to ConvexHullGrahamScan. Where a polygon is returned, the hull points
 * are wrapped in a new Polygon2D.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ConvexHull {

	private static final Logger log = Logger.getLogger(ConvexHull.class);

	public static Polygon2D computeHullFromPolys(Polygon2D... shapes) {
		List<Vector2D> points = new ArrayList<Vector2D>();
		for (Polygon2D polygon : shapes)
			points.addAll(polygon.getPoints());

		return computeHull(points);
	}

	public static Polygon2D computeHullFromPolys(List<? extends Polygon2D> shapes) {
		List<Vector2D> points = new ArrayList<Vector2D>();
		for (Polygon2D polygon : shapes)
			points.addAll(polygon.getPoints());

		return computeHull(points);
	}

	public static Polygon2D computeHull(List<Vector2D> points) {
		Polygon2D poly = new Polygon2D();

		List<Vector2D> hullPoints = computeHullPoints(points);
		poly.setPoints(hullPoints);

		return poly;
	}

	public static List<Vector2D> computeHullPoints(List<Vector2D> list) {

		List<Vector2D> result = ConvexHullGrahamScan.computeHull(list);

		final int numPoints = result.size();
		// Only logs, and the short result is still returned. This happens, for example, when all
		// input points lie on one line, because the scan drops collinear points.
		if (numPoints < 3 &&  list.size() >= 3) {
			StringBuilder buf = new StringBuilder("Convex hull has less than 3 points although input had at least 3: ");
			buf.append(" input=[");
			for (Vector2D p : list) {
				buf.append(p);
			}
			buf.append("] convexHull=[");
			for (Vector2D p : result) {
				buf.append(p);
			}
			buf.append("]");
			log.error(buf.toString(), new RuntimeException("Just to know how caused the exception"));
		}
		
		return result;
	}
}
