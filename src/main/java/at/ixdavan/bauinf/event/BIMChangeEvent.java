/*
 * Base for model change events. Each carries the names of the affected layers and a region. When
 * no region is given, the region becomes BoundingBox.MAX_BOUNDS and hasBoundingBox reports false.
 */
package at.ixdavan.bauinf.event;

import at.ixdavan.bauinf.utils.BoundingBox;

import java.util.List;

public abstract class BIMChangeEvent {
    private boolean hasBounds = false;
    private BoundingBox box;
    private List<String> affectedLayers;

    public BIMChangeEvent(BoundingBox box, List<String> affectedLayers) {
        init(box, affectedLayers);
    }

    public BIMChangeEvent(List<String> affectedLayers) {
        // The box field is still null when this runs, so init falls back to MAX_BOUNDS and
        // hasBounds stays false.
        init(box, affectedLayers);
    }

    private void init(BoundingBox box, List<String> affectedLayers) {
        this.affectedLayers = affectedLayers;
        if (box != null) {
            this.box = box;
            this.hasBounds = true;
        } else {
            this.box = BoundingBox.MAX_BOUNDS;
        }
    }

    public boolean hasBoundingBox() {
        return hasBounds;
    }

    public BoundingBox getBox() {
        return box;
    }

    public List<String> getAffectedLayers() {
        return affectedLayers;
    }
}
