/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.util;

import java.util.HashMap;

/**
 * This stub is backed by HashMap; the support ArrayMap keeps its entries in arrays and is not a
 * HashMap.
 */
public class ArrayMap<K, V> extends HashMap<K, V> {
    public ArrayMap() {
    }

    public ArrayMap(int capacity) {
        super(capacity);
    }
}
