/*
 * Routes Line2D creation and the segment geometry helpers through one shared prototype instance
 * set by setPrototype. Each method first checks that the prototype is set, then delegates to its
 * createLine or ...NonStatic counterpart, so setPrototype must be called before any other method
 * or a RuntimeException is thrown. The Vector2D overloads unpack the x and y fields and forward
 * them as plain coordinates.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

public abstract class Line2DFactory {

	private static Line2D prototype;

	/**
	 * Sets the implementation Line2D to use thru out i14y
	 * 
	 * @param linePrototype
	 * 
	 * @see #newLine()
	 * @see Line2D#createLine()
	 */
	public static void setPrototype(Line2D linePrototype) {
		// A later call replaces the prototype for all callers; passing null makes every following
		// call fail the check.
		Line2DFactory.prototype = linePrototype;
	}

	/**
	 * Creates a new Line2D using the prototype.
	 */
	public static Line2D newLine() {
		checkNonNullPrototype();
		return prototype.createLine();
	}

	public static Line2D newLine(double x1, double y1, double x2, double y2) {
		checkNonNullPrototype();
		return prototype.createLine(x1, y1, x2, y2);
	}

	public static Line2D newLine(Vector2D p1, Vector2D p2) {
		checkNonNullPrototype();
		return prototype.createLine(p1, p2);
	}

	public static boolean linesIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
			double y4) {
		checkNonNullPrototype();
		return prototype.linesIntersectNonStatic(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	public static boolean linesIntersect(Vector2D p1, Vector2D p2, Vector2D p3, Vector2D p4) {
		checkNonNullPrototype();
		return prototype.linesIntersectNonStatic(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
	}

	public static double ptSegDist(double x1, double y1, double x2, double y2, double pX, double pY) {
		checkNonNullPrototype();
		return prototype.ptSegDistNonStatic(x1, y1, x2, y2, pX, pY);
	}

	public static double ptSegDistSq(double x1, double y1, double x2, double y2, double pX, double pY) {
		checkNonNullPrototype();
		return prototype.ptSegDistSqNonStatic(x1, y1, x2, y2, pX, pY);
	}

	public static double ptSegDistSq(Vector2D p1, Vector2D p2, double pX, double pY) {
		checkNonNullPrototype();
		return prototype.ptSegDistSqNonStatic(p1.x, p1.y, p2.x, p2.y, pX, pY);
	}

	/**
	 * The message combines the class name with the required call, e.g.
	 * "at.ixdavan.bauinf.i14y.Line2DFactory#setPrototype(Line2D) must be called at
	 * initialization."
	 */
	private static final void checkNonNullPrototype() {
		if (prototype == null) {
			String msg = Line2DFactory.class.getName();
			msg += "#setPrototype(Line2D) must be called at initialization.";
			throw new RuntimeException(msg);
		}
	}
}
