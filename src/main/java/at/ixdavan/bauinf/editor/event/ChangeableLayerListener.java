package at.ixdavan.bauinf.editor.event;

import at.ixdavan.bauinf.gui.ChangeableLayer;

/**
 * Receives the change signals of a {@link ChangeableLayer}.
 */
public interface ChangeableLayerListener {

    /**
     * The convex hull of the layer may have changed, so the map extent has to be checked.
     *
     * @param l the changed layer
     */
    void hullChanged(ChangeableLayer l);

    /**
     * Only the contents of the layer changed (colour, position, ...), its hull stays the same.
     *
     * @param l the changed layer
     */
    void repaintNeeded(ChangeableLayer l);
}
