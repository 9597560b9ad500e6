/*
 * Change event carrying a PositionUpdate alongside the affected layer names, with or without a
 * bounding box.
 */
package at.ixdavan.bauinf.event;

import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.BoundingBox;

import java.util.List;

public class PositionEvent extends BIMChangeEvent {
    private final PositionUpdate position;

    /**
     * Without a box, the event's region falls back to MAX_BOUNDS and hasBoundingBox returns false.
     */
    public PositionEvent(PositionUpdate posUpdate, List<String> affectedLayers) {
        super(affectedLayers);
        this.position = posUpdate;
    }

    public PositionEvent(PositionUpdate posUpdate, BoundingBox box, List<String> affectedLayers) {
        super(box, affectedLayers);
        this.position = posUpdate;
    }

    public PositionUpdate getPositionUpdate() {
        return position;
    }
}
