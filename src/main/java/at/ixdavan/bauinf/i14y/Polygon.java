package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.Serializable;
import java.util.List;

/**
 * Closed polygon in double precision, independent of a GUI toolkit. An instance also acts as
 * prototype of {@link PolygonFactory}.
 */
public interface Polygon extends Serializable {

	/** Creates a new empty polygon. */
	Polygon createPolygon();

	/** Creates a new polygon with the given vertices. */
	Polygon createPolygon(List<? extends Vector2D> points);

	/** Transforms every vertex by matrix. */
	void applyTransform(Matrix3x3 matrix);

	boolean contains(double x, double y);

	/** @return the axis-aligned bounding box */
	Rectangle2D getGeneralBounds();

	/** @return copies of the vertices */
	List<Vector2D> getPoints();

	/** Replaces the vertices. */
	void setPoints(List<? extends Vector2D> points);
}
