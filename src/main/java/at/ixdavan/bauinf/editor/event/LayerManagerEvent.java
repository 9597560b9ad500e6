package at.ixdavan.bauinf.editor.event;

/**
 * Tells why the layers of a {@link at.ixdavan.bauinf.gui.LayerManager} changed. The reason is a
 * bit set: 1 hull changed, 2 visibility changed, 4 repaint needed, 8 layers added.
 */
public class LayerManagerEvent {

    public static final int HULL_CHANGED = 1;
    public static final int LAYERS_ADDED = 8;

    private final int reason;

    public LayerManagerEvent(int reason) {
        this.reason = reason;
    }

    public boolean isHullChanged() {
        return (reason & HULL_CHANGED) != 0;
    }

    public boolean isLayersAdded() {
        return (reason & LAYERS_ADDED) != 0;
    }
}
