package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

import java.text.NumberFormat;

/**
 * Line segment from (x1, y1) to (x2, y2) in double precision, independent of a GUI toolkit. An
 * instance also acts as prototype of {@link Line2DFactory}: the create methods and the
 * *NonStatic methods do not depend on the instance's own line.
 */
public interface Line2D {

	//
	// <Factory>
	//

	/** Creates a new line from (0, 0) to (0, 0). */
	Line2D createLine();

	/** Creates a new line from (x1, y1) to (x2, y2). */
	Line2D createLine(double x1, double y1, double x2, double y2);

	/** Creates a new line from p1 to p2. */
	Line2D createLine(Vector2D p1, Vector2D p2);

	/** Tests if segment (x1, y1)-(x2, y2) intersects segment (x3, y3)-(x4, y4). */
	boolean linesIntersectNonStatic(double x1, double y1, double x2, double y2, double x3, double y3,
			double x4, double y4);

	/** Distance of (pX, pY) to segment (x1, y1)-(x2, y2). */
	double ptSegDistNonStatic(double x1, double y1, double x2, double y2, double pX, double pY);

	/** Squared distance of (pX, pY) to segment (x1, y1)-(x2, y2). */
	double ptSegDistSqNonStatic(double x1, double y1, double x2, double y2, double pX, double pY);

	//
	// </Factory>
	//

	void setLine(Vector2D p1, Vector2D p2);

	/** Distance of (px, py) to this segment. */
	double ptSegDist(double px, double py);

	/** Distance of p to the infinite line through this segment. */
	double ptLineDist(Vector2D p);

	/** Tests if this segment intersects segment (x1, y1)-(x2, y2). */
	boolean intersectsLine(double x1, double y1, double x2, double y2);

	double x1();

	double y1();

	double x2();

	double y2();

	/** @return a new vector holding the start point */
	Vector2D p1();

	/** @return a new vector holding the end point */
	Vector2D p2();

	double length();

	/** Formats the line as "p1 - p2" using f for the coordinates (raw values if f is null). */
	String toString(NumberFormat f);
}
