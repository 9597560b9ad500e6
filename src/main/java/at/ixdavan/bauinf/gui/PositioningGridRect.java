/*
 * Builds a 3-by-3 repositioning grid centred on a map position: nine numbered points spaced by
 * gridX and gridY with 5 at the centre, plus outline shapes for the nine cells around them. Labels
 * and cell outlines go into two layers returned by the getters, both drawn in magenta.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class for creation of the positioning grid used before applying a
 * corrected position
 *
 */
public class PositioningGridRect {

	private static final String REPOSITIONING_LAYER_NAME = "Manual Repositioning Support";
	/**
	 * Numbers 1 to 9 mapped to cell centres in rows of three, 1-3, 4-6 and 7-9, each row one gridY
	 * further along than the previous one.
	 */
	private TreeMap<Integer, Vector2D> numPos = new TreeMap<Integer, Vector2D>();
	private LayerOfShapes gridLineLayer;
	private TextLayer gridNumberLayer;

	/**
	 * @param currPos current map position corresponding to the users manual position
	 * @param gridX stride for grid in x direction
	 * @param gridY stride for grid in y direction
	 */
	public PositioningGridRect(Vector2D currPos, Vector2D gridX, Vector2D gridY) {

		LayerId gridLineId = new LayerId(/*layerInfo*/null, REPOSITIONING_LAYER_NAME);
		gridLineLayer = new LayerOfShapes(new ArrayList<Shape>(), gridLineId);

		LayerId gridNumId = new LayerId(null, "grid number layer");
		gridNumberLayer = new TextLayer(gridNumId);

		createGridLayer(currPos, gridX, gridY);
		createGridNumberLayer(currPos, gridX, gridY);
	}

	private void createGridNumberLayer(Vector2D currPos, Vector2D gridX, Vector2D gridY) {

		// Generating temporary vector for manipulations within the method
		Vector2D p1 = new Vector2D(currPos);
		// Points are built with the negated gridY, so adding tmpVYView moves against gridY and
		// subtracting it moves along gridY.
		Vector2D tmpVYView = gridY.createScaled(-1.0);

		// Adjusting start point (left top corner)
		p1.addScaled(gridX, -1.0);
		p1.addScaled(tmpVYView, 1.0);

		// Generating grid points
		Vector2D p2 = p1.createAdded(gridX);
		Vector2D p3 = p2.createAdded(gridX);
		// Example with currPos (0,0), gridX (1,0) and gridY (0,1): p1 = (-1,-1), p4 = (-1,0), p5 =
		// (0,0), p7 = (-1,1), p9 = (1,1).
		Vector2D p4 = p1.createAddedAndScaled(tmpVYView, -1.0);
		Vector2D p5 = p4.createAdded(gridX);
		Vector2D p6 = p4.createAddedAndScaled(gridX, 2.0);
		Vector2D p7 = p4.createAddedAndScaled(tmpVYView, -1.0);
		Vector2D p8 = p7.createAdded(gridX);
		Vector2D p9 = p8.createAdded(gridX);

		// Mapping numbers to corresponding positions
		numPos.put(1, p1);
		numPos.put(2, p2);
		numPos.put(3, p3);
		numPos.put(4, p4);
		numPos.put(5, p5);
		numPos.put(6, p6);
		numPos.put(7, p7);
		numPos.put(8, p8);
		numPos.put(9, p9);

		// Placing the numbers at their corresponding positions
		Iterator<Map.Entry<Integer, Vector2D>> it = numPos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Vector2D> entry = it.next();
			Vector2D v = entry.getValue();
			gridNumberLayer.addText(String.valueOf(entry.getKey()), v.x, v.y);
		}

		gridNumberLayer.setColor(Color.MAGENTA);

	}

	private void createGridLayer(Vector2D currPos, Vector2D gridX, Vector2D gridY) {

		// Walks the outer border starting 1.5 strides from currPos in both directions, so cell
		// edges lie halfway between the number points: p0 to p3 along one side, p3 to p6 up, p6 to
		// p9 back and p9 to p11 down. With the example above p0 = (-1.5,-1.5) and p6 = (1.5,1.5).
		Vector2D p0 = new Vector2D(currPos);
		p0.addScaled(gridX, -1.5);
		p0.addScaled(gridY, -1.5);
		Vector2D p1 = p0.createAdded(gridX);
		Vector2D p2 = p1.createAdded(gridX);
		Vector2D p3 = p2.createAdded(gridX);
		Vector2D p4 = p3.createAdded(gridY);
		Vector2D p5 = p4.createAdded(gridY);
		Vector2D p6 = p5.createAdded(gridY);
		Vector2D p7 = p6.createAddedAndScaled(gridX, -1.0);
		Vector2D p8 = p7.createAddedAndScaled(gridX, -1.0);
		Vector2D p9 = p8.createAddedAndScaled(gridX, -1.0);
		Vector2D p10 = p9.createAddedAndScaled(gridY, -1.0);
		Vector2D p11 = p10.createAddedAndScaled(gridY, -1.0);

		// Creating rectangles with given points
		ArrayList<Vector2D> tmpPoints = new ArrayList<Vector2D>();

		// rect1 is the outer square through the four corners p0, p3, p6 and p9.
		tmpPoints.add(p0);
		tmpPoints.add(p3);
		tmpPoints.add(p6);
		tmpPoints.add(p9);

		Polygon2D rect1 = new Polygon2D(tmpPoints);
		tmpPoints.clear();

		// rect2 spans the full width between the two inner gridY lines (p11 = p0 + gridY, p10 = p0
		// + 2 gridY) and rect3 the full height between the two inner gridX lines; together with
		// the outer square their edges draw every inner line of the 3-by-3 grid.
		tmpPoints.add(p11);
		tmpPoints.add(p4);
		tmpPoints.add(p5);
		tmpPoints.add(p10);
		Polygon2D rect2 = new Polygon2D(tmpPoints);
		tmpPoints.clear();

		tmpPoints.add(p1);
		tmpPoints.add(p2);
		tmpPoints.add(p7);
		tmpPoints.add(p8);
		Polygon2D rect3 = new Polygon2D(tmpPoints);
		tmpPoints.clear();

		ArrayList<Shape> shapes = new ArrayList<Shape>();

		shapes.add(new Path2DPoly(rect1));
		shapes.add(new Path2DPoly(rect2));
		shapes.add(new Path2DPoly(rect3));

		LayerId gridLineId = new LayerId(/*layerInfo*/null, REPOSITIONING_LAYER_NAME);
		gridLineLayer = new LayerOfShapes(shapes, gridLineId);

		DefaultRenderer<Shape> gridRenderer = (DefaultRenderer<Shape>) gridLineLayer.getRenderer();
		gridRenderer.setColor(Color.MAGENTA);
	}

	public Layer getGridLayer() {
		return gridLineLayer;
	}

	public Layer getGridNumberLayer() {
		return gridNumberLayer;
	}

}
