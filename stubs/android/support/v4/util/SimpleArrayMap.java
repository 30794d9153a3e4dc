// Stand-in for the support library's map (support-v4 SimpleArrayMap, shrunk to the name "i"), which
// the served support-v4 r7 jar does not have; com.google.android.gms.common.a.d keeps one.
package android.support.v4.util;

import java.util.HashMap;

/**
 * A map of keys to values.
 */
public class i<K, V> extends HashMap<K, V> {

    public i() {
        super();
    }

    public i(int capacity) {
        super(capacity);
    }
}
