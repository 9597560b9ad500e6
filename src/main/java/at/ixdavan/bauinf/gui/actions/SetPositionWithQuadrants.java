package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.LayerOfShapes;
import at.ixdavan.bauinf.gui.DefaultRenderer;
import at.ixdavan.bauinf.gui.LayeredView;
import at.ixdavan.bauinf.gui.TextLayer;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Splits the visible part of the plan into four quadrants, numbered and coloured as on the button
 * pad's quadrant panel (upper left 2 green, upper right 4 yellow, lower left 1 red, lower right 3
 * blue). A number zooms into that quadrant; once it is small enough, the current position is set
 * to its centre and the action completes (the GuiCtrl then continues with the grid).
 */
public class SetPositionWithQuadrants extends AbstractUIAction {

	private static final Logger log = Logger.getLogger(SetPositionWithQuadrants.class);

	/**
	 * a quadrant whose sides are at most this long (m) is taken as the position
	 */
	private static final double MIN_QUADRANT_SIZE = 4.0;

	private static final Color[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	/**
	 * plan coordinates of the upper left and the lower right corner of the area being split
	 */
	private Vector2D upperLeft, lowerRight;

	public SetPositionWithQuadrants() {
		super(GuiCtrl.InputMode.SET_POSITION_WITH_QUADRANTS);
	}

	@Override
	protected void start() {
		LayeredView view = guiCompCtrl.getView();
		Rectangle r = view.getVisibleRect();
		upperLeft = toPlan(view, r.x, r.y);
		lowerRight = toPlan(view, r.x + r.width, r.y + r.height);
		showQuadrants();
	}

	private static Vector2D toPlan(LayeredView view, double x, double y) {
		Point2D p = new Point2D.Double();
		view.transformViewToPlan(new Point2D.Double(x, y), p);
		return new Vector2D(p.getX(), p.getY());
	}

	/**
	 * @return upper left and lower right corner of quadrant 1-4
	 */
	private Vector2D[] quadrant(int number) {
		Vector2D mid = upperLeft.createAdded(lowerRight).scale(0.5);
		switch (number) {
			case 1:
				return new Vector2D[] { new Vector2D(upperLeft.x, mid.y), new Vector2D(mid.x, lowerRight.y) };
			case 2:
				return new Vector2D[] { upperLeft, mid };
			case 3:
				return new Vector2D[] { mid, lowerRight };
			default:
				return new Vector2D[] { new Vector2D(mid.x, upperLeft.y), new Vector2D(lowerRight.x, mid.y) };
		}
	}

	private void showQuadrants() {
		TextLayer numbers = new TextLayer(new LayerId(null, "grid number layer"));
		numbers.setColor(Color.BLACK);
		for (int i = 1; i <= 4; i++) {
			Vector2D[] q = quadrant(i);
			List<Shape> shapes = new ArrayList<Shape>();
			shapes.add(new Rectangle2D.Double(Math.min(q[0].x, q[1].x), Math.min(q[0].y, q[1].y),
					Math.abs(q[1].x - q[0].x), Math.abs(q[1].y - q[0].y)));
			LayerOfShapes quadrantLayer = new LayerOfShapes(shapes, new LayerId(Integer.toString(i), "Manual Repositioning Support"));
			DefaultRenderer<Shape> renderer = (DefaultRenderer<Shape>) quadrantLayer.getRenderer();
			Color c = COLORS[i - 1];
			renderer.setColor(c);
			renderer.setFillColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 60));
			layers.put(quadrantLayer.getId(), quadrantLayer);
			Vector2D center = q[0].createAdded(q[1]).scale(0.5);
			numbers.addText(Integer.toString(i), center.x, center.y);
		}
		layers.put(numbers.getId(), numbers);
		showHint("Quadrants: 1 red, 2 green, 3 blue, 4 yellow");
	}

	@Override
	public InputRequest getInputRequest() {
		return isCompleted() ? null : new NumberRequest(1, 4, InputRequest.QUADRANTS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		if (number < 1 || number > 4) {
			return;
		}
		Vector2D[] q = quadrant(number);
		upperLeft = q[0];
		lowerRight = q[1];
		if (Math.max(Math.abs(q[1].x - q[0].x), Math.abs(q[1].y - q[0].y)) <= MIN_QUADRANT_SIZE) {
			Vector2D center = q[0].createAdded(q[1]).scale(0.5);
			CompCtrl.getUserBimIface().setCurrentPosition(center.x, center.y, heightOnSelectedFloor(center.x, center.y));
			log.info("position set with quadrants to " + center);
			complete();
		} else {
			layers.clear();
			showQuadrants();
		}
	}
}
