package at.ixdavan.bauinf.i14y.jre;

import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.geom.Point2D;

/**
 * {@link Vector2D} conversions from and to AWT points.
 */
public class Vector2DAWT extends Vector2D {

	public Vector2DAWT(Point2D p) {
		super(p.getX(), p.getY());
	}

	/**
	 * @return a new AWT point with x and y of v
	 */
	public static Point2D asPoint(Vector2D v) {
		return new Point2D.Double(v.x, v.y);
	}
}
