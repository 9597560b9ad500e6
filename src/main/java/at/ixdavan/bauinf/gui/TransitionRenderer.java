package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.PrefsAWT;
import at.ixdavan.bauinf.i14y.jre.Vector3DAWT;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

import org.apache.log4j.Logger;

public class TransitionRenderer extends XmlEntityRenderer<XmlTransition> {

	private static final Logger log = Logger.getLogger(TransitionRenderer.class);
	/**
	 * Read from the preferences once, when the class loads.
	 */
	private static final Color HIGHLIGHT_COLOR;

	static {
		HIGHLIGHT_COLOR = PrefsAWT.getColor("highlighted_transitions_color", Color.RED);
	}

	private boolean highlightedRenderer;
	private LayerOfXmlShapes<XmlTransition> layer;

	public TransitionRenderer(final boolean highlightedRenderer, final LayerOfXmlShapes<XmlTransition> layer) {
		super();
		this.highlightedRenderer = highlightedRenderer;
		this.layer = layer;
		// Default colour and stroke for the non-highlighted mode; both can be overridden through
		// preferences.
		drawAttribs.setColor(PrefsAWT.getColor("all_transitions_color", Color.decode("0xFF90F6")));
		drawAttribs.setStroke(new BasicStroke((float) Prefs.getDouble("all_transitions_stroke_width", 2d)));
	}

	@Override
	public void paint(final Graphics2D g2, final List<XmlTransition> entityList, final List<Shape> shapeList) {
		// Highlighted mode fills only the transitions near the current position; otherwise all
		// shapes are drawn.
		if (this.highlightedRenderer) {
			drawAttribs.switchSettings(g2);
			paintHighlighted(g2, entityList, shapeList);
			drawAttribs.switchSettings(g2);
		} else {
			// paint all transitions
			super.paint(g2, shapeList);
		}
	}

	private void paintHighlighted(final Graphics2D g2, final List<XmlTransition> entityList, final List<Shape> shapeList) {
		g2.setColor(HIGHLIGHT_COLOR);

		Vector3D pos = null;
		if (CompCtrl.getPositionCtrl() != null) {
			// ask the most current position for the position to highlight
			// the object the current position is. we have to use the most
			// accurate position we can provide here.
			pos = CompCtrl.getPositionCtrl().getCurrentLocalPosition();
		}

		// Without a position controller or a current position, nothing is highlighted.
		if (pos != null) {
			AffineTransform tx = this.layer.getLastTransform();
			// Moves the position into the same pixel space as the shapes the layer last drew.
			Point2D pPoint = tx.transform(Vector3DAWT.asPoint2D(pos), null);

			// when scaling this transform we have to remember to
			// divide/multiply in tx-space to get an actual distance
			// between a point and a shape
			final double scale = tx.getScaleX();

			int paintedTransitions = 0;

			for (int i = 0; i < entityList.size(); ++i) {
				XmlTransition transition = entityList.get(i);

				// distance between the point (transformed with the last
				// transform of the layer) and the transition
				double distInPxl = transition.getMinDistance(pPoint.getX(), pPoint.getY());

				// show this transition as highlighted when it is less than
				// N pixels away
				final int transitionHighlightDistanceInPxl = 5;

				// The distance is divided by the x scale of the layer transform before the
				// comparison with 5, e.g. 40 at scale 10 gives 4, which is highlighted.
				if ((distInPxl / scale) < transitionHighlightDistanceInPxl) {
					++paintedTransitions;
					// entityList and shapeList must be aligned by index.
					Shape s = shapeList.get(i);
				    g2.fill(s);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("highlighted/painted transitions: " + entityList.size() + "/" + paintedTransitions);
			}
		}
	}
}
