package at.ixdavan.bauinf.i14y.jre;

import at.ixdavan.bauinf.i14y.Polygon;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.geom.PathIterator;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link Polygon} implemented by the JRE's {@link Path2D.Double}: one closed path of straight
 * segments, so it can be drawn and transformed as a {@link java.awt.Shape}. The vertices are
 * always read from the path, so AWT transforms of the shape show in {@link #getPoints()}.
 */
public class Path2DPoly extends Path2D.Double implements Polygon {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty polygon.
	 */
	public Path2DPoly() {
		super(WIND_EVEN_ODD);
	}

	public Path2DPoly(Polygon2D poly) {
		this(poly.getPoints());
	}

	public Path2DPoly(List<? extends Vector2D> points) {
		this();
		setPoints(points);
	}

	//
	// <Factory>
	//

	@Override
	public Polygon createPolygon() {
		return new Path2DPoly();
	}

	@Override
	public Polygon createPolygon(List<? extends Vector2D> points) {
		return new Path2DPoly(points);
	}

	//
	// </Factory>
	//

	@Override
	public void applyTransform(Matrix3x3 matrix) {
		List<Vector2D> points = getPoints();
		for (Vector2D p : points) {
			matrix.transform(p, p);
		}
		setPoints(points);
	}

	@Override
	public Rectangle2D getGeneralBounds() {
		java.awt.geom.Rectangle2D b = getBounds2D();
		return new Rectangle2D(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}

	@Override
	public List<Vector2D> getPoints() {
		List<Vector2D> points = new ArrayList<Vector2D>();
		double[] coords = new double[6];
		for (PathIterator it = getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
				points.add(new Vector2D(coords[0], coords[1]));
			}
		}
		return points;
	}

	@Override
	public void setPoints(List<? extends Vector2D> points) {
		reset();
		boolean first = true;
		for (Vector2D p : points) {
			if (first) {
				moveTo(p.x, p.y);
				first = false;
			} else {
				lineTo(p.x, p.y);
			}
		}
		if (!first) {
			closePath();
		}
	}
}
