/*
 * Builds, once at construction, one text layer per transition showing its 1-based place in the
 * list at the transition polygon's barycentre, black on yellow, and exposes them as a map keyed by
 * layer id.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DoorFrameSelectionVisualisation  {

    private Map<LayerId, Layer> layers = new HashMap<>();

    public DoorFrameSelectionVisualisation(List<XmlTransition> transitions) {
        createDoorNumberLayer(transitions);
    }

    public Map<LayerId, Layer> getDoorNumberLayerMap() {
        return layers;
    }

    private void createDoorNumberLayer(List<XmlTransition> doorList) {
        int i = 1;
        for (Iterator<XmlTransition> it = doorList.iterator(); it.hasNext();) {
            // The running number names the layer, so the third transition gets LayerId("3", "Door
            // Selection Numbers") and the label "3"; the HashMap's iteration order need not follow
            // the list.
            LayerId layerId = new LayerId(Integer.toString(i), "Door Selection Numbers");
            TextLayer doorNumberLayer = new TextLayer(layerId, false, true);
            XmlTransition entry = it.next();
            Vector2D rect = entry.getPolyBarycentre();
            doorNumberLayer.addText(Integer.toString(i), rect.x, rect.y);
            doorNumberLayer.setColor(Color.BLACK);
            doorNumberLayer.setBgColor(Color.YELLOW);
            layers.put(layerId, doorNumberLayer);
            i++;
        }
    }
}
