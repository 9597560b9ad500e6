package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

/**
 * Static access point to the shared Polygon implementation; setPrototype must run before
 * newPolygon.
 */
public abstract class PolygonFactory {

	private static Polygon prototype;

	/**
	 * Sets the implementation Polygon to use thru out i14y
	 * 
	 * @param polyPrototype
	 * 
	 * @see #newPolygon()
	 * @see Polygon#createPolygon()
	 */
	public static void setPrototype(Polygon polyPrototype) {
		// Affects all later newPolygon calls.
		PolygonFactory.prototype = polyPrototype;
	}

	/**
	 * Creates a new Polygon using the prototype.
	 */
	public static Polygon newPolygon() {
		checkNonNullPrototype();
		return prototype.createPolygon();
	}

	public static Polygon newPolygon(List<? extends Vector2D> points) {
		checkNonNullPrototype();
		return prototype.createPolygon(points);
	}

	private static final void checkNonNullPrototype() {
		if (prototype == null) {
			String msg = PolygonFactory.class.getName();
			msg += "#setPrototype(Polygon) must be called at initialization.";
			throw new RuntimeException(msg);
		}
	}
}
