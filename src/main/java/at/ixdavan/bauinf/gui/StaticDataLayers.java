package at.ixdavan.bauinf.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The existing layers to paint static data, as well as a method to create a list containing the
 * names of every layer in this class.
 */
public enum StaticDataLayers {
    /** All rooms from the xml file. */
    ALL_ROOMS_LAYER,
    /** All transitions from the xml file. */
    ALL_TRANSITIONS_LAYER,
    /** Current room and its adjacent rooms from the xml file. */
    HIGHLIGHTED_ROOMS_LAYER,
    /** Current room and its adjacent transitions from the xml file. */
    HIGHLIGHTED_TRANSITIONS_LAYER;

    /**
     * These labels are what getAll lists; the highlighted layers read as "adjacent ...".
     */
    @Override
    public String toString() {
        String s = "";
        switch (this) {
        case ALL_ROOMS_LAYER:
            s = "all rooms";
            break;
        case ALL_TRANSITIONS_LAYER:
            s = "all transitions";
            break;
        case HIGHLIGHTED_ROOMS_LAYER:
            s = "adjacent rooms";
            break;
        case HIGHLIGHTED_TRANSITIONS_LAYER:
            s = "adjacent transitions";
            break;
        // A constant added without a case gets an empty label.
        default:
            break;
        }
        return s;
    }

    /**
     * Labels in declaration order, as given by toString.
     */
    public static List<String> getAll() {
        List<String> list = new ArrayList<String>();
        for (StaticDataLayers layer : StaticDataLayers.values()) {
            list.add(layer.toString());
        }
        return list;
    }
}
