/*
 * Swaps the keys and values of a map; when several keys share a value, the one visited last while
 * iterating wins, so the result can hold fewer entries.
 */
package at.ixdavan.bauinf.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    public static <K, V> HashMap<V, K> reverseMap(HashMap<K, V> map) {
	return (HashMap<V, K>) MapUtil.fillReverseMap(map, new HashMap<V, K>(map.size()));
    }

    public static <K, V> Map<V, K> reverseMap(Map<K, V> map) {
	try {
	    // Works only if the map's runtime class has a public no-argument constructor; any
	    // reflection failure is rethrown unchecked.
	    Map<?, ?> m = map.getClass().getConstructor().newInstance();
	    return fillReverseMap(map, m);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    private static Map fillReverseMap(Map original, Map reverse) {
	for (Object entryObject : original.entrySet()) {
	    Map.Entry origEntry = (Map.Entry) entryObject;
	    reverse.put(origEntry.getValue(), origEntry.getKey());
	}
	return reverse;
    }

}
