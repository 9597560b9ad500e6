package at.ixdavan.bauinf.i14y.jre;

import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Convex hull of AWT shapes.
 */
public class ConvexHullAWT {

	/** Curves are flattened to lines deviating at most this much from the curve. */
	private static final double FLATNESS = 0.01;

	/**
	 * @return the convex hull of all vertices of the (flattened) outlines of shapes
	 * @see ConvexHull#computeHull(List)
	 */
	public static Polygon2D computeHullFromShapes(List<? extends Shape> shapes) {
		List<Vector2D> points = new ArrayList<Vector2D>();
		double[] coords = new double[6];
		for (Shape shape : shapes) {
			for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
				if (it.currentSegment(coords) != PathIterator.SEG_CLOSE) {
					points.add(new Vector2D(coords[0], coords[1]));
				}
			}
		}
		return ConvexHull.computeHull(points);
	}
}
