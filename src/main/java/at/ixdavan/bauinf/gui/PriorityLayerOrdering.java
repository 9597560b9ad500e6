/*
 * Orders layer ids by a priority read per layer name from a properties file, highest value first.
 * A name not in the file gets a value one above the current maximum the first time it is compared
 * and keeps it, so later unknown names rank above earlier ones. asLayerComparator applies the same
 * ordering to layers through their ids.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.ConfigReader;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PriorityLayerOrdering implements Comparator<LayerId> {

	private static final Logger log = Logger.getLogger(PriorityLayerOrdering.class);

	/**
	 * Replaced by the loaded map in the constructor; it also receives values for unknown names
	 * during comparisons.
	 */
	private LayerMap layers = new LayerMap();

	public PriorityLayerOrdering(String propertyFilePath) {
		layers = loadKnownLayerList(propertyFilePath);
	}

	@Override
	public int compare(LayerId o1, LayerId o2) {
		int v1 = getLayerValue(o1.getName());
		int v2 = getLayerValue(o2.getName());
		// v2 - v1 puts higher values first: v1 = 3 and v2 = 5 give 2, so o1 sorts after o2. Equal
		// values fall back to LayerId's own order, reversed.
		int diff = v2 - v1;
		if (diff==0) {
			diff = o2.compareTo(o1);
		}
		return diff;
	}

	public Comparator<Layer> asLayerComparator() {
		Comparator<Layer> layerComparator = new Comparator<Layer>() {
			@Override
			public int compare(Layer o1, Layer o2) {
				return PriorityLayerOrdering.this.compare(o1.getId(), o2.getId());
			}
		};
		return layerComparator;
	}

	protected Integer getLayerValue(String l) {
		Integer returnVal = layers.get(l);
		if (returnVal==null) {
			// With a highest configured value of 10, the first unknown name gets 11 and the next
			// 12; an empty map reports 1, so its first unknown name gets 2.
			returnVal = layers.getMaxValue()+1;
			layers.put(l, returnVal);
			log.error("unknown layer: "+l+" inserted as ("+l+" -> "+returnVal);
		}
		return returnVal;
	}

    private static LayerMap loadKnownLayerList(String propertyFilePath) {
        Properties layerProps =
            ConfigReader.getProperties(propertyFilePath);
        LayerMap returnMap = new LayerMap();
        // A missing file yields an empty map, so every layer is then treated as unknown.
        if (layerProps == null) {
            log.error("could not load layer list from file");
        }
        else {
            Iterator<Object> keyIt = layerProps.keySet().iterator();
            while (keyIt.hasNext()) {
                String k = keyIt.next().toString();
                // Each value must parse as an integer, otherwise Integer.valueOf throws
                // NumberFormatException.
                returnMap.put(k, Integer.valueOf(layerProps.getProperty(k)));
                log.debug("configure layer: "+k + " = " +
                        layerProps.getProperty(k));
            }
        }
        return returnMap;
    }

    private static class LayerMap extends TreeMap<String, Integer> {
        private static final long serialVersionUID = 1L;
        /**
         * Largest stored value, never below 1; each mutating override keeps it current so
         * getLayerValue needs no scan.
         */
        private Integer maxValue = 1;

        public LayerMap() {

        }

        /**
         * @return maximum value stored in the layer map.
         * Note that the maximum may get lowered, when the value
         * which is currently the maximum value is removed.
         */
        public Integer getMaxValue() {
            return maxValue;
        }

        @Override
        public void clear() {
            super.clear();
            maxValue = 1;
        }

        @Override
        public Integer put(String key, Integer value) {
            maxValue = Math.max(maxValue, value);
            return super.put(key, value);
        }

        @Override
        public void putAll(
                Map<? extends String, ? extends Integer> map) {
            super.putAll(map);
            maxValue = getMaxValue(this);
        }

        @Override
        public Integer remove(Object key) {
            Integer v = super.remove(key);
            // A full rescan is needed only when the removed value was the maximum.
            if (maxValue.equals(v)) {
                maxValue = getMaxValue(this);
            }
            return v;
        }

        private static Integer getMaxValue(
                Map<? extends String, ? extends Integer> map) {
            // Starts at 1 so an empty map reports 1, matching the initial maxValue.
            int tmpMaxVal = 1;
            for (Iterator<? extends Integer> it = map.values()
                    .iterator(); it.hasNext();) {
                tmpMaxVal = Math.max(tmpMaxVal, it.next());
            }
            return tmpMaxVal;
        }
    }
}
