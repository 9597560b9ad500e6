/*
 * Change event for the GUI model that adds nothing to BIMChangeEvent and may be built with or
 * without a bounding box.
 */
package at.ixdavan.bauinf.event;

import at.ixdavan.bauinf.utils.BoundingBox;

import java.util.List;

public class GuiModelChanged extends BIMChangeEvent {
    public GuiModelChanged(List<String> affectedLayers) {
        super(affectedLayers);
    }

    public GuiModelChanged(BoundingBox box, List<String> affectedLayers) {
        super(box, affectedLayers);
    }
}
