package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.editor.event.LayerManagerEvent;
import at.ixdavan.bauinf.editor.event.LayerManagerListener;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Rectangle2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The floor plan view. It paints the visible layers of its {@link LayerManager} through a plan to
 * view transform: plan coordinates (metres) are scaled by {@link #getScale()} (pixels per metre)
 * and shifted so that the map hull starts at a small margin. The view owns the navigation frame.
 */
public class LayeredView extends JPanel implements LayerManagerListener {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(LayeredView.class);

    /** Empty border around the map hull, in pixels. */
    private static final int MARGIN = 10;

    /** Zoom limits relative to the best fit scale, the same as the navigation frame's slider. */
    private static final double MAX_ZOOM = Math.pow(4. / 3, 10);
    private static final double MIN_ZOOM = 1 / MAX_ZOOM;

    private final LayerManager layerManager;
    private final boolean antialiasing;

    private JViewport viewport;
    private NavigationFrame navFrame;

    /** Pixels per plan unit; 0 until a map hull and a viewport size are known. */
    private double scale = 0;
    /** Whether the scale follows the best fit scale (until the user zooms). */
    private boolean autoFit = true;
    /** Bounds of the map hull the transform was computed for. */
    private Rectangle2D mapBounds = null;

    /**
     * @param layerManager the layers to show, or null for a new, empty layer manager
     * @param antialiasing whether layers are painted with antialiasing
     */
    public LayeredView(LayerManager layerManager, boolean antialiasing) {
        this.layerManager = (layerManager != null) ? layerManager : new LayerManager();
        this.antialiasing = antialiasing;
        this.layerManager.addListener(this);
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    /**
     * Binds the view to the viewport of its scroll pane, and opens the navigation frame if
     * configured.
     */
    public void init(JViewport vp) {
        this.viewport = vp;
        // layers in view coordinates stay in place while scrolling, so no blitting
        vp.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        vp.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (autoFit || scale <= 0) {
                    fitToViewport();
                }
            }
        });
        if (Prefs.getBoolean("show_navigation_window", true)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showNavigationFrame(true);
                }
            });
        }
    }

    public boolean isInitCompleted() {
        return viewport != null;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * Called by the layer manager on every change of its layers.
     */
    @Override
    public void notify(final LayerManagerEvent e) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    LayeredView.this.notify(e);
                }
            });
            return;
        }
        if (e.isHullChanged()) {
            Rectangle2D oldBounds = mapBounds;
            mapBounds = computeMapBounds();
            // a new map (first plan, other plan, other floor) is shown as a whole
            if (autoFit || oldBounds == null || e.isLayersAdded()) {
                fitToViewport();
            } else {
                updatePreferredSize();
            }
            updateNavigationFrame();
        }
        repaint();
    }

    private Rectangle2D computeMapBounds() {
        Polygon2D hull = layerManager.getMapConvexHull();
        return (hull == null) ? null : hull.getBounds2D();
    }

    /**
     * @return the transform from plan coordinates to view (component) coordinates
     */
    public AffineTransform getPlanToViewTransform() {
        AffineTransform at = new AffineTransform();
        if (mapBounds != null && scale > 0) {
            at.translate(MARGIN, MARGIN);
            at.scale(scale, scale);
            at.translate(-mapBounds.x, -mapBounds.y);
        }
        return at;
    }

    public void transformPlanToView(Point2D src, Point2D dst) {
        getPlanToViewTransform().transform(src, dst);
    }

    public void transformViewToPlan(Point2D src, Point2D dst) {
        try {
            getPlanToViewTransform().inverseTransform(src, dst);
        } catch (NoninvertibleTransformException e) {
            log.error("plan to view transform is not invertible", e);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (antialiasing) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g2.setColor(getForeground());
            paintLayers(g2, layerManager.getSortedVisibleLayers(), getPlanToViewTransform(), getVisibleRect());
        } finally {
            g2.dispose();
        }
    }

    private static void paintLayers(Graphics2D g2, List<Layer> layers, AffineTransform at, Rectangle clip) {
        for (Layer layer : layers) {
            try {
                layer.draw(g2, at, clip);
            } catch (RuntimeException e) {
                log.error("could not draw layer " + layer.getId(), e);
            }
        }
    }

    /**
     * Paints the navigation frame layers into a thumbnail.
     *
     * @param g2 graphics of the thumbnail
     * @param navScale thumbnail pixels per view pixel
     */
    public void paintNavigationFrame(Graphics2D g2, double navScale) {
        AffineTransform at = AffineTransform.getScaleInstance(navScale, navScale);
        at.concatenate(getPlanToViewTransform());
        Dimension size = getPreferredSize();
        Rectangle clip = new Rectangle(0, 0, (int) Math.ceil(size.width * navScale),
                (int) Math.ceil(size.height * navScale));
        paintLayers(g2, layerManager.getNavFrameLayers(), at, clip);
    }

    public double getScale() {
        return scale;
    }

    /**
     * Zooms to the given scale (limited by {@link #checkScale(double)}) and keeps the plan point at
     * the viewport center in the center.
     */
    public void setScale(double newScale) {
        newScale = checkScale(newScale);
        if (newScale == scale || newScale <= 0) {
            return;
        }
        autoFit = false;
        applyScale(newScale);
    }

    private void applyScale(double newScale) {
        Point2D planCenter = null;
        if (viewport != null && scale > 0) {
            planCenter = new Point2D.Double();
            transformViewToPlan(getViewportCenter(), planCenter);
        }
        scale = newScale;
        updatePreferredSize();
        if (planCenter != null) {
            Point2D viewCenter = new Point2D.Double();
            transformPlanToView(planCenter, viewCenter);
            setViewportCenter((int) Math.round(viewCenter.getX()), (int) Math.round(viewCenter.getY()));
        }
        repaint();
    }

    /**
     * Shows the whole map in the viewport.
     */
    private void fitToViewport() {
        mapBounds = computeMapBounds();
        double best = getBestFitScale();
        if (mapBounds != null && best > 0) {
            autoFit = true;
            scale = best;
            updatePreferredSize();
            if (viewport != null) {
                viewport.setViewPosition(new Point(0, 0));
            }
            repaint();
        }
    }

    private void updatePreferredSize() {
        Dimension d = new Dimension(0, 0);
        if (mapBounds != null && scale > 0) {
            d.width = (int) Math.ceil(mapBounds.width * scale) + 2 * MARGIN;
            d.height = (int) Math.ceil(mapBounds.height * scale) + 2 * MARGIN;
        }
        setPreferredSize(d);
        revalidate();
        if (viewport != null) {
            // lay out at once, so that the viewport center can be set right away
            viewport.doLayout();
        }
    }

    /**
     * @return the scale at which the whole map fits into the viewport, or the current scale if
     *         there is no map or no viewport size yet
     */
    public double getBestFitScale() {
        Rectangle2D b = (mapBounds != null) ? mapBounds : computeMapBounds();
        Dimension ext = getExtentSize();
        if (b == null || ext.width <= 2 * MARGIN || ext.height <= 2 * MARGIN) {
            return scale;
        }
        double sx = (ext.width - 2 * MARGIN) / Math.max(b.width, 1e-6);
        double sy = (ext.height - 2 * MARGIN) / Math.max(b.height, 1e-6);
        return Math.min(sx, sy);
    }

    /**
     * @return the given scale, limited to the zoom range around the best fit scale
     */
    public double checkScale(double s) {
        double best = getBestFitScale();
        if (best <= 0) {
            return s;
        }
        return Math.max(best * MIN_ZOOM, Math.min(best * MAX_ZOOM, s));
    }

    private Dimension getExtentSize() {
        if (viewport != null) {
            return viewport.getExtentSize();
        }
        return getSize();
    }

    /**
     * @return the center of the visible part of the view, in view coordinates
     */
    public Point2D getViewportCenter() {
        Rectangle r = (viewport != null) ? viewport.getViewRect() : getVisibleRect();
        return new Point2D.Double(r.getCenterX(), r.getCenterY());
    }

    /**
     * @return the nearest center (view coordinates) for which the viewport stays inside the view
     */
    public Point checkViewportCenter(int x, int y) {
        Dimension ext = getExtentSize();
        Dimension pref = getPreferredSize();
        int w = Math.max(pref.width, ext.width);
        int h = Math.max(pref.height, ext.height);
        int cx = Math.max(ext.width / 2, Math.min(w - (ext.width - ext.width / 2), x));
        int cy = Math.max(ext.height / 2, Math.min(h - (ext.height - ext.height / 2), y));
        return new Point(cx, cy);
    }

    /**
     * Scrolls the viewport so that its center is at (x, y), in view coordinates.
     */
    public void setViewportCenter(final int x, final int y) {
        if (viewport == null) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setViewportCenter(x, y);
                }
            });
            return;
        }
        Point c = checkViewportCenter(x, y);
        Dimension ext = viewport.getExtentSize();
        viewport.setViewPosition(new Point(c.x - ext.width / 2, c.y - ext.height / 2));
    }

    /**
     * Opens or closes the navigation frame (thumbnail of the map with zoom slider).
     */
    public void showNavigationFrame(boolean show) {
        if (show) {
            if (navFrame == null) {
                navFrame = createNavigationFrame();
            }
            navFrame.setVisible(true);
            navFrame.updateRenderedElements(true);
        } else if (navFrame != null) {
            NavigationFrame f = navFrame;
            navFrame = null;
            f.dispose();
        }
    }

    private NavigationFrame createNavigationFrame() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        Image icon = (owner != null && !owner.getIconImages().isEmpty()) ? owner.getIconImages().get(0) : null;
        final NavigationFrame f = new NavigationFrame(this, (icon instanceof BufferedImage) ? (BufferedImage) icon : null);
        f.setSize(260, 260);
        if (owner != null && owner.isShowing()) {
            f.setLocation(owner.getX() + owner.getWidth() - f.getWidth(), owner.getY());
        }
        f.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // closed by the user (or with the main window): untick the menu item
                if (navFrame == f) {
                    navFrame = null;
                    Window w = SwingUtilities.getWindowAncestor(LayeredView.this);
                    if (w instanceof JFrame && ((JFrame) w).getJMenuBar() instanceof MenuBar) {
                        ((MenuBar) ((JFrame) w).getJMenuBar()).updateNavItem(f);
                    }
                }
            }
        });
        if (viewport != null) {
            f.setViewport(viewport);
        }
        return f;
    }

    /**
     * Redraws the thumbnail of the navigation frame, if shown.
     */
    public void updateNavigationFrame() {
        if (navFrame != null) {
            navFrame.updateRenderedElements(true);
        }
    }
}
