/*
 * Contract for a model that listeners can observe as a whole or for bounding-box regions, that
 * reports each listener's registered regions, and that looks up layers by id.
 */
package at.ixdavan.bauinf.event;

import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.utils.BoundingBox;

import java.util.List;
import java.util.Map;

public interface ObservableBIM {
    void addListener(BIMChangeListener listener);

    void addListener(BIMChangeListener listener, BoundingBox box);

    void removeListener(BIMChangeListener listener, BoundingBox box);

    List<BoundingBox> getRegisteredRegions(BIMChangeListener listener);

    Map<LayerId, ? extends Layer> getLayers(List<LayerId> idList);
}
