package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.utils.IdUtil;

/**
 * Extension of {@link PriorityLayerOrdering} for handling with layer whose names are matching a regex pattern.
 * For making these layers always shown on top of other layers these layers must be forced to have
 * priority value 0.
 */
public class AbsolutePriorityLayerOrdering extends PriorityLayerOrdering {

    /**
     * Regular expression for matching device layer names.
     */
    public static final String DEVICE_LAYER_REGEX = "Positions device #.*";

    /**
     * Priority value for position layers.
     */
    private static final int POS_LAYER_PRIORITY = 0;

    /**
     * String for this devices position.
     */
    private static final String DEVICE_LAYER_NAME = PositionCtrl.createLayerName(IdUtil.DEVICE_ID);

    public AbsolutePriorityLayerOrdering(String propertyFilePath) {
        super(propertyFilePath);
    }

    @Override
    public int compare(LayerId o1, LayerId o2) {
        // Device position layers get value 0 from getLayerValue. Others take their value from the
        // property file.
        int v1 = getLayerValue(o1.getName());
        int v2 = getLayerValue(o2.getName());
        // Sorts by descending value. Example: v1 = 3, v2 = 0 gives -3, so o1 sorts before o2.
        int diff = v2 - v1;
        if (diff == 0) {
            // values are equal?
            if (v1 == POS_LAYER_PRIORITY) {
                // position layer, order by name
                if (DEVICE_LAYER_NAME.equals(o1.getName())) {
                    // ensure that this device is on top
                    diff = 1;
                } else if (DEVICE_LAYER_NAME.equals(o2.getName())) {
                    // ensure that this device is on top
                    diff = -1;
                } else {
                    // Other position layers are ordered by name in reverse.
                    diff = o2.getName().compareTo(o1.getName());
                }
            } else {
                // normal layer, order by natural layerId order
                diff = o2.compareTo(o1);
            }
        }
        return diff;
    }

    @Override
    protected Integer getLayerValue(String l) {
        // Any name matching DEVICE_LAYER_REGEX, e.g. "Positions device #7", gets 0 regardless of
        // the property file.
        return l.matches(DEVICE_LAYER_REGEX) ? POS_LAYER_PRIORITY : super.getLayerValue(l);
    }

}
