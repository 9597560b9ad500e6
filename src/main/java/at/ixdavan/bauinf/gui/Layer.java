package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.Polygon2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Comparator;

/**
 * Abstraction for all kind of layers. Provides methods to manage, handle and draw multiple layers of different types.
 */
public interface Layer {

    /**
     * Comparator to sort layers by floor id and name (cascaded).
     */
    public static final Comparator<Layer> LAYER_COMP_BY_ID = new Comparator<Layer>() {
        // The order depends only on layer ids. Contents and hulls play no part.
        public int compare(Layer o1, Layer o2) {
            return LayerId.COMP_BY_FLOOR_ID_AND_NAME.compare(o1.getId(), o2.getId());
        }
    };

    /**
     * Key under which layers are looked up, as in ObservableBIM.getLayers.
     */
    LayerId getId();

    /**
     * Draw that many times as needed. Specific implementation will provide logic to create graphics elements depending
     * on type of layer.
     * @param g2D write on this graphics
     * @param fullAt transformation for converting plan coordinates to screen coordinates
     * @param clipBounds clip area
     */
    void draw(final Graphics2D g2D, final AffineTransform fullAt, Rectangle clipBounds);

    /**
     * Convex hull over all elements of this layer. This hull is used for various calculations. Be careful when you
     * change a item in a collection and forget to recalculate the bounding box. In the worst case scenario it could
     * happen, that a item is not drawn on canvas.
     * @return Convex hull
     */
    Polygon2D getConvexHull();

    /**
     *
     * @return {@code true} iff layer contains no elements
     */
    boolean isEmpty();

    /**
     * @return {@code true} iff this layer uses view coordinates for its' components, thus canvas transformations
     * should not be applied
     */
    boolean usesViewCoordinateSpace();
}
