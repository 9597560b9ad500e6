package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.ConvexHullAWT;
import at.ixdavan.bauinf.utils.Polygon2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Layer that manages a list of <code>Shapes</code>.<br>
 * This layer can deal with view movements
 */
public class LayerOfShapes extends AbstractLayer {

	private static final Logger log = Logger.getLogger(LayerOfShapes.class);

	private List<Shape> shapes;

	private Renderer<Shape> renderer = new DefaultRenderer<Shape>();

	private List<Shape> transformedShapes = new ArrayList<Shape>();

	/**
	 * True forces the transformed shapes to be rebuilt on the next draw.
	 */
	private boolean transformShapes = true;
	
	/**
	 * When true, the shapes are drawn relative to the view rectangle's origin and the given
	 * transform is ignored.
	 */
	private boolean screenSpace = false;

	public LayerOfShapes(List<Shape> s, LayerId id) {
		super(id);
		setShapes(s);
	}

	public LayerOfShapes(List<Shape> s, LayerId id, boolean useScreenCoordinates) {
		super(id, useScreenCoordinates);
		setShapes(s);
		screenSpace = useScreenCoordinates;
	}

	public void setShapes(List<Shape> s) {
		// Going from empty to empty sends no signal, including the first call from the constructor
		// with an empty list.
		if(s.isEmpty() && (shapes == null || shapes.isEmpty())) {
			/*
			 * don't change anything
			 */
			shapes = s;
		} else {
			// The old hull must be taken before the shapes are replaced.
			Polygon2D oldHull = getConvexHull();
			shapes = s;
			transformShapes = true;
			Polygon2D newHull = getConvexHull();

			// When both hulls are null or geometrically equal, this falls through to a repaint signal.
			if ((oldHull == null) != (newHull == null) || (oldHull != null && !newHull.geometricallyEquals(oldHull))) {
				/*
				 * hull changed, trigger replace layers
				 */
				signalHullChanged();
			} else {
				signalRepaintNeeded();
			}
		}
	}

	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.gui.Layer#draw(java.awt.Graphics2D, java.awt.geom.AffineTransform, java.awt.Rectangle)
	 */
	@Override
	public final void draw(Graphics2D g2, AffineTransform tx, Rectangle viewRect) {
		if(log.isDebugEnabled()) {
			log.debug("render layer " + getId() + " # shapes: " + shapes.size());
		}
		
		/*
		 * set transform
		 */
		if(screenSpace) {
			// Screen-space shapes are only translated to the viewport origin.
			tx = AffineTransform.getTranslateInstance(viewRect.x, viewRect.y);
		}
		
		/*
		 * check if transformed shape references have to be re-
		 * computed.
		 */
		if (transformShapes || !tx.equals(getLastTransform())) {
			transformShapes = false;

			// Built in a new list and then assigned, so the renderer never sees a half-filled
			// cache.
			List<Shape> tmpShapes = new ArrayList<Shape>(shapes.size());
			for (Shape s : shapes) {
				tmpShapes.add(tx.createTransformedShape(s));
			}

			this.transformedShapes = tmpShapes;

			copyAndSetLastTransform(tx);
		}

		renderer.paint(g2, transformedShapes);
	}

	/**
	 * Get the renderer for the shapes.
	 * 
	 * @return renderer
	 */
	public Renderer<Shape> getRenderer() {
		return renderer;
	}

	/**
	 * Set the renderer for the shapes.
	 * 
	 * @param renderer shape renderer
	 */
	public void setRenderer(Renderer<Shape> renderer) {
		this.renderer = renderer;
	}

	@Override
	public final boolean isEmpty() {
		// Null shapes count as empty.
		return shapes == null || shapes.size() <= 0;
	}

	@Override
	public final Polygon2D getConvexHull() {
		// An empty layer has a null hull.
		return isEmpty() ? null : ConvexHullAWT.computeHullFromShapes(shapes);
	}
	
}
