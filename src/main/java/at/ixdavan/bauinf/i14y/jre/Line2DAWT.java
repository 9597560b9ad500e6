/*
 * Adapts AWT's double-precision line to the toolkit-independent Line2D interface by subclassing
 * it, so the inherited fields and methods such as ptSegDist(double, double) and intersectsLine
 * fulfil the interface directly. The factory methods ignore this instance's coordinates: they
 * either build a new Line2DAWT or call AWT's static geometry helpers. Vector arguments are
 * unpacked into plain coordinates, and p1 and p2 return new vectors, so changing those vectors
 * does not move the line.
 */
package at.ixdavan.bauinf.i14y.jre;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.text.NumberFormat;

/**
 * {@link Line2D} implemented by the JRE's {@link java.awt.geom.Line2D.Double}.
 */
public class Line2DAWT extends java.awt.geom.Line2D.Double implements Line2D {

	private static final long serialVersionUID = 1L;

	public Line2DAWT() {
	}

	public Line2DAWT(double x1, double y1, double x2, double y2) {
		super(x1, y1, x2, y2);
	}

	public Line2DAWT(Vector2D p1, Vector2D p2) {
		super(p1.x, p1.y, p2.x, p2.y);
	}

	//
	// <Factory>
	//

	@Override
	public Line2D createLine() {
		return new Line2DAWT();
	}

	@Override
	public Line2D createLine(double x1, double y1, double x2, double y2) {
		return new Line2DAWT(x1, y1, x2, y2);
	}

	@Override
	public Line2D createLine(Vector2D p1, Vector2D p2) {
		return new Line2DAWT(p1, p2);
	}

	@Override
	public boolean linesIntersectNonStatic(double x1, double y1, double x2, double y2, double x3,
			double y3, double x4, double y4) {
		return java.awt.geom.Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	@Override
	public double ptSegDistNonStatic(double x1, double y1, double x2, double y2, double pX, double pY) {
		return java.awt.geom.Line2D.ptSegDist(x1, y1, x2, y2, pX, pY);
	}

	@Override
	public double ptSegDistSqNonStatic(double x1, double y1, double x2, double y2, double pX, double pY) {
		return java.awt.geom.Line2D.ptSegDistSq(x1, y1, x2, y2, pX, pY);
	}

	//
	// </Factory>
	//

	@Override
	public void setLine(Vector2D p1, Vector2D p2) {
		// Delegates to the inherited coordinate setter, so p1 and p2 are not kept after the call.
		setLine(p1.x, p1.y, p2.x, p2.y);
	}

	@Override
	public double ptLineDist(Vector2D p) {
		return ptLineDist(p.x, p.y);
	}

	@Override
	public double x1() {
		return x1;
	}

	@Override
	public double y1() {
		return y1;
	}

	@Override
	public double x2() {
		return x2;
	}

	@Override
	public double y2() {
		return y2;
	}

	@Override
	public Vector2D p1() {
		return new Vector2D(x1, y1);
	}

	@Override
	public Vector2D p2() {
		return new Vector2D(x2, y2);
	}

	@Override
	public double length() {
		// Math.hypot gives the Euclidean length and avoids overflow in the squared terms; for
		// example, (0, 0) to (3, 4) gives 5.
		return Math.hypot(x2 - x1, y2 - y1);
	}

	@Override
	public String toString(NumberFormat f) {
		return p1().toString(f) + " - " + p2().toString(f);
	}

	@Override
	public String toString() {
		// Passing null prints the raw coordinate values.
		return toString(null);
	}
}
