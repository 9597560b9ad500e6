/*
 * Draws a list of entities as polygon paths built from each entity's points, and works out their
 * common convex hull. draw keeps a cache of transformed paths and rebuilds it only before the
 * first draw or when the view transform differs from the stored one. It then passes the entities
 * and their paths to the renderer. An empty layer reports a null hull.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Layer that manages a list of <code>XmlEntity has getPoints()</code>.<br>
 * This layer can deal with view movements
 */
public class LayerOfXmlShapes<E extends XmlEntity> extends AbstractLayer {

	private static final Logger log = Logger.getLogger(LayerOfXmlShapes.class);
	
	private XmlEntityRenderer<E> renderer = XmlEntityRenderer.DEFAULT_RENDERER;
	
	private List<E> shapes;
	
	private List<Shape> transformedShapes;
	
	public LayerOfXmlShapes(List<E> s, LayerId id) {
		super(id);
		shapes = s;
		// A null cache marks the paths as not yet built, so the first draw always transforms every
		// entity.
		transformedShapes = null;
	}

	public LayerOfXmlShapes(LayerId id) {
		this(new ArrayList<E>(), id);
	}
	
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.gui.Layer#draw(java.awt.Graphics2D, java.awt.geom.AffineTransform, java.awt.Rectangle)
	 */
	@Override
	public final void draw(Graphics2D g2, AffineTransform tx, Rectangle viewRect) {
		if(log.isDebugEnabled()) {
			Polygon2D hull = getConvexHull();
			log.debug("render layer " + getId() + " # shapes: " + shapes.size() + "  " + (hull == null ? "empty" : hull.getBounds2D()));
		}
		
		if(transformedShapes == null || !tx.equals(getLastTransform())) {
			List<Shape> tmpShapes = new ArrayList<Shape>(shapes.size());
			for (E entity : shapes) {
				Path2DPoly shapePoly = new Path2DPoly(entity);
				shapePoly.transform(tx);
				tmpShapes.add(shapePoly);
			}	
			transformedShapes = tmpShapes;
			
			// Storing the transform lets the next draw with an equal transform reuse
			// transformedShapes.
			copyAndSetLastTransform(tx);
		}
		
		// Entities and paths are passed in the same order, so index i of each list belongs to the
		// same entity.
		renderer.paint(g2, shapes, transformedShapes);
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
	public void setRenderer(XmlEntityRenderer<E> renderer) {
		this.renderer = renderer;
	}

	@Override
	public final boolean isEmpty() {
		return shapes.size() <= 0;
	}

	@Override
	public final Polygon2D getConvexHull() {
		 List<Vector2D> points = new ArrayList<>();
		for (E p : shapes) {
			 points.addAll(p.getPoints());
		}
		// All points go into one hull: for example, entities with 3 and 4 points give a hull over
		// 7 points.
		return isEmpty() ? null : ConvexHull.computeHull(points);
	}
	
}
