/*
 * Layer change event built without a bounding box, so its region is MAX_BOUNDS.
 */
package at.ixdavan.bauinf.event;

import java.util.List;

public class LayerDisplayedChanged extends BIMChangeEvent {

    public LayerDisplayedChanged(List<String> affectedLayers) {
        super(affectedLayers);
    }
}
