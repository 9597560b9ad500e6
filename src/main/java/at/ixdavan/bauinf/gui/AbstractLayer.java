package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.editor.event.ChangeableLayerListener;
import at.ixdavan.bauinf.utils.Polygon2D;

import java.awt.geom.AffineTransform;

/**
 * Common fields implementing the <code>Layer</code> interface.
 */
public abstract class AbstractLayer implements ChangeableLayer {
    /**
     * Only one change listener is held. Setting another replaces it, and null silences all
     * signals.
     */
    private final LayerId id;
    private final boolean useViewCoordinates;
    private ChangeableLayerListener listener;
    /**
     * Starts as the identity transform until a subclass stores one.
     */
    private AffineTransform lastTransform = new AffineTransform();

    /**
     * Constructor for abstract layers.
     *
     * @param id internal id
     * @param useViewCoordinates <code>true</code> iff layers coordinates represent coordinates in the view
     */
    public AbstractLayer(LayerId id, boolean useViewCoordinates) {
        this.id = id;
        this.useViewCoordinates = useViewCoordinates;
    }

    /**
     * Constructor for abstract layers.
     *
     * @param id internal id
     */
    public AbstractLayer(LayerId id) {
        this(id, false);
    }

    @Override
    public LayerId getId() {
        return id;
    }

    @Override
    public boolean usesViewCoordinateSpace() {
        return useViewCoordinates;
    }

    /**
     * Register a listener for changes in this layer.
     *
     * @param changeListener Listener.
     */
    @Override
    public void setChangeListener(ChangeableLayerListener changeListener) {
        listener = changeListener;
    }

    /**
     * Signal to listener that the shape of this layer has changed.
     */
    protected void signalHullChanged() {
        if (listener != null) {
            listener.hullChanged(this);
        }
    }

    /**
     * Determines if convex hulls changed.
     *
     * @param oldHull previous hull
     * @param newHull new hull
     * @return <code>true</code> iff both hulls are not the same
     */
    protected boolean chullChanged(Polygon2D oldHull, Polygon2D newHull) {
        // Same reference, including both null, means unchanged. Exactly one null means changed.
        // Two distinct hulls are compared geometrically, so an equal but rebuilt hull only causes
        // a repaint.
        boolean result = false;
        boolean same = (oldHull == newHull);
        if (!same && oldHull != null && newHull != null) {
            same = newHull.geometricallyEquals(oldHull);
            result = !same;
        } else {
            result = !same;
        }

        return result;
    }

    /**
     * Signals the listener that the layer changed. Whether a new bounding box is needed or not is determined by
     * comparing the previous and new bounding box. If the changes are only visually (position, color etc) then only a
     * repaint is signaled. If the changes affect the area of the bounding box (for instance type changes) a new
     * calculation of the bounding box is needed.
     *
     * @param oldHull hull before change
     * @param newHull the current hull
     */
    protected void signalHullChangeOrRepaint(Polygon2D oldHull, Polygon2D newHull) {
        if (chullChanged(oldHull, newHull)) {
            signalHullChanged();
        } else {
            signalRepaintNeeded();
        }
    }

    /**
     * Signal to listener that layer contents have changed.
     */
    protected void signalRepaintNeeded() {
        if (listener != null) {
            listener.repaintNeeded(this);
        }
    }

    /**
     * Returns the stored instance itself, so changing it alters this layer's state.
     */
    protected AffineTransform getLastTransform() {
        return lastTransform;
    }

    /**
     * Stores a copy, so later changes to the caller's transform do not affect the saved one.
     */
    protected void copyAndSetLastTransform(AffineTransform lastTransform) {
        this.lastTransform = new AffineTransform(
                lastTransform);
    }
}
