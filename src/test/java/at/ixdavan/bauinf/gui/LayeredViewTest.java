/*
 * Tests LayeredView and LayerManager without a window. The first test sizes a view to 220×120 on
 * the event thread, adds a red rectangle layer and a hidden green line layer, and checks the
 * best-fit scale, both coordinate transforms, painting and the zoom limits. The second test
 * records every LayerManager event to check its flags and then the order of the visible layers.
 * Before any test the geometry factories get their AWT prototypes.
 */
package at.ixdavan.bauinf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.editor.event.LayerManagerEvent;
import at.ixdavan.bauinf.editor.event.LayerManagerListener;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The floor plan view (headless): plan to view transform, zoom limits and painting of the
 * visible layers only.
 */
public class LayeredViewTest {

    @BeforeClass
    public static void geometry() {
        Line2DFactory.setPrototype(new Line2DAWT());
        PolygonFactory.setPrototype(new Path2DPoly());
    }

    /**
     * Builds a layer on floor "0" drawn in a single colour, so painted pixels show which layer was
     * drawn.
     */
    private static LayerOfShapes layer(String name, Color c, Shape... shapes) {
        LayerOfShapes l = new LayerOfShapes(new ArrayList<Shape>(Arrays.asList(shapes)), new LayerId("0", name));
        DefaultRenderer<Shape> r = new DefaultRenderer<Shape>();
        r.setColor(c);
        l.setRenderer(r);
        return l;
    }

    /**
     * Scans every pixel for an exact RGB match, so only pixels in the pure layer colour count, not
     * blended edge shades.
     */
    private static boolean hasColor(BufferedImage img, Color c) {
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (img.getRGB(x, y) == c.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void showsVisibleLayersThroughPlanTransform() throws Exception {
        // Runs the view code on the event thread and blocks until it finishes. An assertion error
        // thrown inside comes back wrapped in an InvocationTargetException, which still fails the
        // test.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                LayerManager lm = new LayerManager();
                LayeredView view = new LayeredView(lm, false);
                view.setSize(220, 120);
                // a 20 m x 10 m plan: walls in red, a hidden layer in green
                LayerOfShapes walls = layer("walls", Color.RED, new Rectangle2D.Double(-10, 5, 20, 10));
                LayerOfShapes hidden = layer("hidden", Color.GREEN, new Line2D.Double(-5, 10, 5, 10));
                lm.addOrReplaceLayers(walls, hidden);
                lm.setVisibility(hidden.getId(), false);

                // best fit: (220 - 2*10) / 20 = 10 px per metre, plan corner at the margin
                assertEquals(10.0, view.getScale(), 1e-9);
                Point2D v = new Point2D.Double();
                view.transformPlanToView(new Point2D.Double(-10, 5), v);
                // Going back from view (110, 60): x = -10 + (110 - 10) / 10 = 0 and y = 5 + (60 -
                // 10) / 10 = 10. Plan y therefore grows downwards in the view, as view y does.
                assertEquals(new Point2D.Double(10, 10), v);
                Point2D p = new Point2D.Double();
                view.transformViewToPlan(new Point2D.Double(110, 60), p);
                assertEquals(0.0, p.getX(), 1e-9);
                assertEquals(10.0, p.getY(), 1e-9);

                BufferedImage img = new BufferedImage(220, 120, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = img.createGraphics();
                // The view paints straight into the image's graphics without being shown.
                view.paint(g2);
                g2.dispose();
                assertTrue(hasColor(img, Color.RED));
                assertFalse(hasColor(img, Color.GREEN));

                // zooming is limited to the range of the navigation frame's slider
                view.setScale(1e6);
                // 1e6 is clamped to the best fit times (4/3)^10, about 17.76 × 10 = 177.6. Half of
                // that is inside the range, so it is kept exactly.
                assertEquals(10.0 * Math.pow(4. / 3, 10), view.getScale(), 1e-6);
                view.setScale(0.5 * view.getScale());
                assertEquals(10.0 * Math.pow(4. / 3, 10) / 2, view.getScale(), 1e-6);
            }
        });
    }

    @Test
    public void layerManagerTellsWhyLayersChanged() {
        LayerManager lm = new LayerManager();
        final List<LayerManagerEvent> events = new ArrayList<LayerManagerEvent>();
        // Events are recorded in order, so index 0 belongs to the add and index 1 to the hide.
        lm.addListener(new LayerManagerListener() {
            public void notify(LayerManagerEvent e) {
                events.add(e);
            }
        });
        LayerOfShapes walls = layer("walls", Color.RED, new Rectangle2D.Double(0, 0, 2, 2));
        lm.addOrReplaceLayers(walls);
        LayerManagerEvent added = events.get(0);
        // Adding a layer changes the hull and reports added layers; hiding one reports neither.
        assertTrue(added.isHullChanged());
        assertTrue(added.isLayersAdded());

        lm.setVisibility(walls.getId(), false);
        LayerManagerEvent hidden = events.get(1);
        assertFalse(hidden.isHullChanged());
        assertFalse(hidden.isLayersAdded());

        // a layer known by its floor alone sorts before the named ones
        List<Shape> square = new ArrayList<Shape>(Arrays.<Shape>asList(new Rectangle2D.Double(0, 0, 1, 1)));
        LayerOfShapes floor = new LayerOfShapes(square, new LayerId("0", null));
        // Walls is shown again, and the newly added floor layer is visible without any call, so
        // both appear in the sorted list.
        lm.setVisibility(walls.getId(), true);
        lm.addOrReplaceLayers(floor);
        assertEquals(Arrays.asList(floor, walls), lm.getSortedVisibleLayers());
    }
}
