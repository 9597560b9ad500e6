package at.ixdavan.bauinf.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Iterator;
import java.util.List;

/**
 * Draws outlines first, then fills when a fill color is set, so fills cover the outlines.
 */
public class DefaultRenderer<E extends Shape> implements Renderer<E> {
	protected GraphicsAttribStore fillAttribs;
	protected GraphicsAttribStore drawAttribs = new GraphicsAttribStore();

	@Override
	public void paint(final Graphics2D g2, List<E> renderList) {

		// draw Wires
		drawAttribs.switchSettings(g2);

		Iterator<E> it = renderList.iterator();
		while (it.hasNext()) {
			g2.draw(it.next());
		}

		// switch back to original paint settings
		drawAttribs.switchSettings(g2);

		// With no fill color ever set, shapes are drawn as outlines only.
		if (fillAttribs != null) {
			fillAttribs.switchSettings(g2);
			it = renderList.iterator();
			while (it.hasNext()) {
				g2.fill(it.next());
			}

			fillAttribs.switchSettings(g2);
		}
	}

	/**
	 * Between the paired swaps the store holds g2's previous values. Outside paint it holds the
	 * renderer's own.
	 */
	public Stroke getStroke() {
		return drawAttribs.getStroke();
	}

	public void setStroke(Stroke stroke) {
		drawAttribs.setStroke(stroke);
	}

	public Color getColor() {
		return drawAttribs.getColor();
	}

	public void setColor(Color color) {
		drawAttribs.setColor(color);
	}

	public Color getFillColor() {
		return (fillAttribs != null) ? fillAttribs.getColor() : null;
	}

	public void setFillColor(Color c) {
		// The fill store is created lazily. getFillColor returns null until then.
		if (fillAttribs == null) {
			fillAttribs = new GraphicsAttribStore();
		}
		fillAttribs.setColor(c);
	}

	/**
	 * Returns transient store for graphics attributes used to draw the renderer's features.
	 * @return the drawAttribs the drawAttribs
	 */
	public GraphicsAttribStore getDrawAttribs() {
		return drawAttribs;
	}

	/**
	 * Sets the transient store for graphics attributes used to draw the renderer's features.
	 * @param attribs to sets as new draw attributes
	 */
	public void setDrawAttribs(GraphicsAttribStore attribs) {
		this.drawAttribs = attribs;
	}
}
