package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.ConvexHullAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

/**
 * Layer which can be used to add Strings at a given location and with a given
 * colour. Multi-line strings (strings which contain the newline control
 * character) can be added as well. All lines are drawn under each other.
 */
public class TextLayer extends AbstractLayer {

	/**
	 * Immutable line of text with its anchor: x is the left edge and y is the baseline.
	 */
	private static class RenderableText {
		public final String text;
		public final float x;
		public final float y;

		public RenderableText(String text, float x, float y) {
			this.text = text;
			this.x = x;
			this.y = y;
		}
	}

	/** The extra area around a text when drawing its background. */
	private static final int BG_SPACING = 3;

	/**
	 * Cached pixel bounds of the background, recomputed only when the drawn positions change.
	 */
	private Rectangle bgRect;
	/**
	 * Positions in pixel space from the last draw; null forces a recompute in world space.
	 */
	private List<RenderableText> readyToDisplayTexts;
	private final float FONT_SIZE = 20F;
	private final float LINE_SPACING = 1.5F;
	private List<RenderableText> originalTexts = new ArrayList<RenderableText>();
	private GraphicsAttribStore attribs = new GraphicsAttribStore();
	private boolean screenSpace = false;
	private boolean drawBackground = false;
	private GraphicsAttribStore bgAttribs = new GraphicsAttribStore();

	/**
	 * @param id
	 *            See documentation for AbstractLayer.
	 * @param screenSpace
	 *            See documentation for AbstractLayer.
	 * @param drawBackground
	 *            If true, a background rectangle around all texts is drawn.
	 *            Else not.
	 */
	public TextLayer(final LayerId id, final boolean screenSpace, final boolean drawBackground) {
		super(id, screenSpace);
		this.screenSpace = screenSpace;
		this.drawBackground = drawBackground;

		// get current default font and modify its size
		Font defaultFont = UIManager.getFont("Panel.font");
		attribs.setFont(defaultFont.deriveFont(FONT_SIZE));
	}

	/**
	 * Constructor for a default text layer - initialized to draw the text in
	 * world space and to not draw the background.
	 * 
	 * @param id
	 *            See documentation for AbstractLayer.
	 */
	public TextLayer(final LayerId id) {
		this(id, false, false);
	}

	@Override
	public final void draw(final Graphics2D g2, final AffineTransform tx, final Rectangle viewRect) {
		// In screen space the positions are rebuilt on every draw, so the background has to follow
		// every time.
		boolean updateBgRectangle = this.screenSpace;

		if (this.screenSpace) {
			// in screen space we have to update the texts' pixel positions for
			// the current view
			List<RenderableText> tmpTexts = new ArrayList<RenderableText>(this.originalTexts.size());
			for (RenderableText t : this.originalTexts) {
				// Screen-space texts are relative to the visible view and offset by its origin,
				// e.g. (10,30) with the view at (200,50) is drawn at (210,80).
				tmpTexts.add(new RenderableText(t.text, t.x + viewRect.x, t.y + viewRect.y));
			}

			this.readyToDisplayTexts = tmpTexts;
		} else {
			// World-space positions are cached and re-transformed only when the transform changes
			// or texts were added.
			if (this.readyToDisplayTexts == null || !tx.equals(getLastTransform())) {
				this.readyToDisplayTexts = createTransformedTexts(tx);
				updateBgRectangle = true;
				// Records the transform so the next draw can skip the work if it is unchanged.
				copyAndSetLastTransform(tx);
			}
		}

		if (this.drawBackground) {
			if (updateBgRectangle) {
				// The render context of the target graphics gives bounds that match what
				// drawString produces.
				FontRenderContext lastFRC = g2.getFontRenderContext();
				this.bgRect = createBackgroundRectangle(lastFRC, this.readyToDisplayTexts, this.attribs.getFont());
			}

			// The calls come in pairs around the fill, so bgAttribs apply to the background only.
			this.bgAttribs.switchSettings(g2);
			g2.fill(this.bgRect);
			this.bgAttribs.switchSettings(g2);
		}

		// The same pairing applies to the text attributes around the strings.
		this.attribs.switchSettings(g2);
		for (RenderableText t : this.readyToDisplayTexts) {
			g2.drawString(t.text, t.x, t.y);
		}
		this.attribs.switchSettings(g2);
	}

	private List<RenderableText> createTransformedTexts(final AffineTransform tx) {
		List<RenderableText> tmpTexts = new ArrayList<RenderableText>(this.originalTexts.size());
		for (RenderableText t : this.originalTexts) {
			float[] coords = { t.x, t.y };
			// Only the anchor point is transformed; glyphs keep the font size at any zoom.
			tx.transform(coords, 0, coords, 0, 1); // transform single point
			tmpTexts.add(new RenderableText(t.text, coords[0], coords[1]));
		}
		return tmpTexts;
	}

	/**
	 * Adds the given text at the given position.
	 * 
	 * @param text
	 *            the text to display. this is automatically split into
	 *            individual lines according to the newline character in the
	 *            text.
	 * @param x
	 *            the x coordinate. the leftmost position of a line.
	 * @param y
	 *            the y coordinate. the lowest position on the first line.
	 */
	public void addText(final String text, final double x, final double y) {
		// cast to float
		addText(text, (float) x, (float) y);
	}

	/**
	 * Adds the given text at the given position.
	 * 
	 * @param text
	 *            the text to display. this is automatically split into
	 *            individual lines according to the newline character in the
	 *            text.
	 * @param x
	 *            the x coordinate. the leftmost position of a line.
	 * @param y
	 *            the y coordinate. the lowest position on the first line.
	 */
	public void addText(final String text, final float x, final float y) {
		// split drops trailing empty lines: "a\n" gives one line and "" gives one empty line; null
		// throws.
		String[] lines = text.split("\\n");
		for (int i = 0; i < lines.length; ++i) {
			// Each line moves down by FONT_SIZE * LINE_SPACING = 30, e.g. y=100 gives 100, 130,
			// 160. In world space these are world units, so the gap scales with zoom.
			float lineY = y + i * FONT_SIZE * LINE_SPACING;
			this.originalTexts.add(new RenderableText(lines[i], x, lineY));
		}

		// remove currently existing position information of displayed text
		this.readyToDisplayTexts = null;
	}

	/**
	 * Sets the color which is used to draw all the texts.
	 * 
	 * @param c
	 */
	public void setColor(final Color c) {
		this.attribs.setColor(c);
	}

	/**
	 * Sets the color which is used to draw the background rectangle when it is
	 * enabled (see constructor).
	 * 
	 * @param c
	 */
	public void setBgColor(final Color c) {
		this.bgAttribs.setColor(c);
	}

	@Override
	public final boolean isEmpty() {
		// Becomes false with the first addText; nothing here removes texts.
		return this.originalTexts.size() <= 0;
	}

	@Override
	public final Polygon2D getConvexHull() {
		Polygon2D result = null;

		if (!isEmpty()) {
			// collect all points from all texts
			List<Vector2D> points = new ArrayList<Vector2D>();
			// The hull uses the line anchors only, not the extent of the glyphs.
			for (RenderableText text : this.originalTexts) {
				points.add(new Vector2D(text.x, text.y));
			}

			result = ConvexHull.computeHull(points);
		}

		return result;
	}

	/**
	 * @param lastFRC
	 *            the font render context used for accurate layout information.
	 * @param readyToDrawTexts
	 *            the texts whose background should be computed.
	 * @param font
	 *            the font used for drawing the texts in <tt>readyToDrawTexts</tt>.
	 * @return a rectangle starting in the upper left and ending in the lower
	 *         right. Each component is an int-type and the bounds of the
	 *         rectangle are the convex hull around all texts in
	 *         <tt>readyToDrawTexts</tt>, enlarged by <tt>BG_SPACING</tt>.
	 */
	private static Rectangle createBackgroundRectangle(final FontRenderContext lastFRC, final List<RenderableText> readyToDrawTexts, final Font font) {
		ArrayList<Shape> bounds = new ArrayList<Shape>();

		// TextLayout rejects an empty string, so empty lines are skipped; they have no visible
		// extent.
		for (RenderableText text : readyToDrawTexts) {
			if (text.text.isEmpty()) {
				continue;
			}
			// create text layout and get its bounds. does not affect the
			// actual rendering. is just for layout information.
			Rectangle2D bound = new TextLayout(text.text, font, lastFRC).getBounds();

			// translate the bounds by the string rendering location
			double x = bound.getX() + text.x;
			// Layout bounds are relative to the baseline origin, with y negative above it; adding
			// the anchor gives pixel coordinates.
			double y = bound.getY() + text.y;
			bound.setRect(x, y, bound.getWidth(), bound.getHeight());
			bounds.add(bound);
		}

		if (bounds.isEmpty()) {
			return new Rectangle();
		}

		// compute convex hull of all text bounds
		Polygon2D convexHull = ConvexHullAWT.computeHullFromShapes(bounds);
		Rectangle bgRect = new Path2DPoly(convexHull).getBounds();

		// increase the bounds slightly
		int width = bgRect.width + 2 * BG_SPACING;
		// Grows the rectangle by BG_SPACING on every side, e.g. (10,20,100,30) becomes
		// (7,17,106,36).
		int height = bgRect.height + 2 * BG_SPACING;
		bgRect.setRect(bgRect.x - BG_SPACING, bgRect.y - BG_SPACING, width, height);

		return bgRect;
	}
}
