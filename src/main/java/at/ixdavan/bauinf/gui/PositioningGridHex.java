/*
 * Builds a seven-point hexagonal repositioning grid around a map position: a centre numbered 1 and
 * six neighbours numbered 2 to 7, each one gridX length away at 60-degree steps. Number labels and
 * one hexagon outline per point go into two layers read through the getters, and
 * getCorrectedPosition maps a chosen number back to its point. The numbered points must exist
 * before the outlines are built, since each hexagon is drawn around one of them.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Matrix3x3;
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
public class PositioningGridHex {
	private static final String REPOSITIONING_LAYER = "Manual Repositioning Support";
	/**
	 * Numbers 1 to 7 mapped to grid points; the TreeMap keeps them in numeric order for labelling
	 * and outlining.
	 */
	private TreeMap<Integer, Vector2D> numPos = new TreeMap<Integer, Vector2D>();
	private LayerOfShapes gridLineLayer;
	private TextLayer gridNumberLayer;

	/**
	 * @param currPos current map position corresponding to the users manual position
	 * @param gridX stride for grid in x direction
	 * @param gridY stride for grid in y direction
	 */
	public PositioningGridHex(Vector2D currPos, Vector2D gridX, Vector2D gridY) {
		LayerId gridLineId = new LayerId(/*layerInfo*/null, REPOSITIONING_LAYER);
		gridLineLayer = new LayerOfShapes(new ArrayList<Shape>(), gridLineId);

		LayerId gridNumId = new LayerId(null, "grid number layer");
		gridNumberLayer = new TextLayer(gridNumId);

		// Must run before createGridLayer, which draws a hexagon around each point stored here.
		createGridNumberLayer(currPos, gridX, gridY);
		createGridLayer(currPos, gridX, gridY);

	}

	private void createGridNumberLayer(Vector2D currPos, Vector2D gridX, Vector2D gridY) {

		// p2 lies at currPos + gridX; each rotation about currPos moves it 60 degrees on, so p3 to
		// p7 lie at 60, 120, 180, 240 and 300 degrees around the centre at the same distance.
		Matrix3x3 rot = Matrix3x3.get2DRotateInstance(GeometricToolkit.degreeToRadian(60.0), currPos.x, currPos.y);
		Vector2D middle = new Vector2D(currPos);
		Vector2D p1 = new Vector2D(middle);
		Vector2D p2 = middle.createAdded(gridX);
		Vector2D p3 = rot.transform(p2, new Vector2D());
		Vector2D p4 = rot.transform(p3, new Vector2D());
		Vector2D p5 = rot.transform(p4, new Vector2D());
		Vector2D p6 = rot.transform(p5, new Vector2D());
		Vector2D p7 = rot.transform(p6, new Vector2D());

		numPos.put(1, p1);
		numPos.put(2, p2);
		numPos.put(3, p3);
		numPos.put(4, p4);
		numPos.put(5, p5);
		numPos.put(6, p6);
		numPos.put(7, p7);

		// Placing the numbers at their corresponding positions
		Iterator<Map.Entry<Integer, Vector2D>> it = numPos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Vector2D> entry = it.next();
			Vector2D v = entry.getValue();
			gridNumberLayer.addText(String.valueOf(entry.getKey()), v.x, v.y);
		}

		gridNumberLayer.setColor(Color.BLACK);
	}

	private void createGridLayer(Vector2D currPos, Vector2D gridX, Vector2D gridY) {
		ArrayList<Shape> shapes = new ArrayList<Shape>();

		// Creating a hexagon around every position point
		Iterator<Integer> it = numPos.keySet().iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			Vector2D v = numPos.get(key);
			ArrayList<Vector2D> tmpPoints = new ArrayList<Vector2D>();
			Vector2D v_vec = new Vector2D(v);
			// First corner is v + gridX/2 + gridY/(2*sqrt 3). With gridX = (2,0) and gridY = (0,2)
			// this is v + (1, 0.577), about 1.155 = 2/sqrt 3 from v, the corner distance of a
			// hexagon whose edges are 1 from its centre, so neighbours 2 apart share an edge.
			Vector2D v_new = v_vec.createAddedAndScaled(gridX, 0.5);
			v_new.addScaled(gridY, (1.0/(2.0 * Math.sqrt(3.0))));
			Matrix3x3 rot = Matrix3x3.get2DRotateInstance(GeometricToolkit.degreeToRadian(60.0), v.x, v.y);

			tmpPoints.add(v_new);
			Vector2D p_next = v_new;
			// Five more 60-degree turns about v give the remaining corners; a sixth would return
			// to the first one.
			for (int i = 0; i < 5; i++) {
				p_next = rot.transform(p_next, null);
				tmpPoints.add(p_next);
			}

			Path2DPoly hex = new Path2DPoly(tmpPoints);

			shapes.add(hex);
		}

		LayerId gridLineId = new LayerId(/*layerInfo*/null, REPOSITIONING_LAYER);
		gridLineLayer = new LayerOfShapes(shapes, gridLineId);

		DefaultRenderer<Shape> gridRenderer = (DefaultRenderer<Shape>) gridLineLayer.getRenderer();
		gridRenderer.setColor(Color.BLACK);
	}

    /**
     * Returns the point for grid number 1 to 7; any other number gives null.
     */
    public Vector2D getCorrectedPosition(int i) {
		return numPos.get(i);
	}

	public Layer getGridLayer() {
		return gridLineLayer;
	}

	public Layer getGridNumberLayer() {
		return gridNumberLayer;
	}
}
