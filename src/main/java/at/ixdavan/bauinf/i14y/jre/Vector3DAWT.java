package at.ixdavan.bauinf.i14y.jre;

import at.ixdavan.bauinf.utils.Vector3D;

import java.awt.geom.Point2D;

/**
 * {@link Vector3D} conversions to AWT points.
 */
public class Vector3DAWT {

	/**
	 * @return a new AWT point with x and y of v (z is dropped)
	 */
	public static Point2D asPoint2D(Vector3D v) {
		return new Point2D.Double(v.x, v.y);
	}
}
