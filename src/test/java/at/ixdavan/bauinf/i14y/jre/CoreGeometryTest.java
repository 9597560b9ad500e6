package at.ixdavan.bauinf.i14y.jre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.ConvexHullMBC;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.geom.AffineTransform;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JRE geometry behind Line2DFactory and PolygonFactory, as the plans use it.
 */
public class CoreGeometryTest {

	private static final List<Vector2D> SQUARE = Arrays.asList(new Vector2D(0, 0), new Vector2D(4, 0),
			new Vector2D(4, 4), new Vector2D(0, 4));

	@BeforeClass
	public static void installPrototypes() {
		Line2DFactory.setPrototype(new Line2DAWT());
		PolygonFactory.setPrototype(new Path2DPoly());
	}

	@Test
	public void polygonContainsBoundsAndTransforms() {
		Polygon2D square = new Polygon2D(SQUARE);
		assertTrue(square.contains(2, 2));
		assertFalse(square.contains(5, 2));

		// rotate by 90 degrees about the origin: the square moves to x in [-4, 0]
		square.applyTransform(Matrix3x3.get2DRotateInstance(Math.PI / 2, 0, 0));
		assertTrue(square.contains(-2, 2));
		assertFalse(square.contains(2, 2));
		Rectangle2D bounds = square.getBounds2D();
		assertEquals(-4, bounds.x, 1e-9);
		assertEquals(4, bounds.width, 1e-9);

		// an AWT transform of the shape shows in its points
		Path2DPoly shape = new Path2DPoly(SQUARE);
		shape.transform(AffineTransform.getTranslateInstance(10, 0));
		assertEquals(new Vector2D(14, 4), shape.getPoints().get(2));
		assertEquals(4, shape.getPoints().size());
	}

	@Test
	public void overlappingPolygonsIntersectButDisjointBoundsDoNot() {
		Polygon2D a = new Polygon2D(SQUARE);
		Polygon2D b = new Polygon2D(Arrays.asList(new Vector2D(2, 2), new Vector2D(6, 2), new Vector2D(6, 6)));
		Polygon2D c = new Polygon2D(Arrays.asList(new Vector2D(10, 10), new Vector2D(12, 10), new Vector2D(12, 12)));
		assertTrue(a.getBounds2D().intersects(b.getBounds2D()));
		assertFalse(a.getBounds2D().intersects(c.getBounds2D()));
		assertTrue(a.intersects(b));
		assertFalse(a.intersects(c));
	}

	@Test
	public void lineIntersectionAndDistances() {
		assertTrue(Line2DFactory.linesIntersect(0, 0, 4, 4, 0, 4, 4, 0));
		assertFalse(Line2DFactory.linesIntersect(0, 0, 1, 1, 3, 0, 3, 5));
		assertEquals(3.0, Line2DFactory.ptSegDist(0, 0, 4, 0, 7, 0), 1e-9);

		Line2D l1 = Line2DFactory.newLine(new Vector2D(0, 0), new Vector2D(4, 4));
		Line2D l2 = Line2DFactory.newLine(0, 4, 4, 0);
		LinesTest test = new LinesTest(l1, l2, 0, 0);
		assertFalse(test.areLinesParallel());
		assertTrue(test.isIntersectionWithinSegments());
		assertEquals(Math.sqrt(32), l1.length(), 1e-9);
		assertEquals(Math.sqrt(8), l1.ptLineDist(new Vector2D(4, 0)), 1e-9);
	}

	@Test
	public void lineParametersOutsideLine1AndOfNearlyVerticalOverlap() {
		// the crossing lies before line 1's start, at s = -0.5
		LinesTest before = new LinesTest(Line2DFactory.newLine(0, 0, 4, 0), Line2DFactory.newLine(-2, -1, -2, 1));
		assertFalse(before.isIntersectionWithinSegments());
		assertEquals(-0.5, before.getLine1Parameter(), 1e-9);

		// a vertical line and a collinear one tilted within the tolerance, both running upwards
		LinesTest overlap = new LinesTest(Line2DFactory.newLine(0, 0, 0, 4), Line2DFactory.newLine(0, 1, 1e-9, 3));
		assertTrue(overlap.areLinesIdentitcal());
		assertEquals(0.25, overlap.getLine2p1Parameter(), 1e-9);
		assertEquals(0.75, overlap.getLine2p2Parameter(), 1e-9);
	}

	@Test(timeout = 10000)
	public void marriageBeforeConquestHull() throws Exception {
		Method computeMBC = ConvexHullMBC.class.getDeclaredMethod("computeMBC", List.class);
		computeMBC.setAccessible(true);
		// one pair beside an unpaired point; points on a line; a 4 x 2 rectangle with points on
		// three edges, its lower half mostly on the left one. Each input starts with its hull.
		double[][] inputs = { { 0, 0, 1, 1, 2, 0 }, { 0, 0, 4, 4, 1, 1, 2, 2, 3, 3 },
				{ 0, 0, 4, 0, 4, 2, 0, 2, 0, 0.5, 0, 1, 0, 1.5, 2, 0, 4, 1 } };
		int[] hullSizes = { 3, 2, 4 };
		for (int i = 0; i < inputs.length; i++) {
			List<Vector2D> points = new ArrayList<Vector2D>();
			for (int j = 0; j < inputs[i].length; j += 2) {
				points.add(new Vector2D(inputs[i][j], inputs[i][j + 1]));
			}
			assertEquals(new HashSet<Vector2D>(points.subList(0, hullSizes[i])),
					new HashSet<Object>((List<?>) computeMBC.invoke(null, points)));
		}
		// a random cloud, in whole numbers so that the Graham scan's shifts are exact
		Random random = new Random(1);
		List<Vector2D> cloud = new ArrayList<Vector2D>();
		for (int i = 0; i < 200; i++) {
			cloud.add(new Vector2D(random.nextInt(10000), random.nextInt(10000)));
		}
		assertEquals(new HashSet<Vector2D>(ConvexHull.computeHullPoints(cloud)),
				new HashSet<Object>((List<?>) computeMBC.invoke(null, cloud)));
	}
}
