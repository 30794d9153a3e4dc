// Stand-in for the support library's SimpleArrayMap, which the served support-v4 r7 jar does not
// have; com.google.android.gms.common.a.d keeps one.
package android.support.v4.util;

import java.util.HashMap;

/**
 * A map of keys to values.
 */
public class SimpleArrayMap<K, V> extends HashMap<K, V> {

    public SimpleArrayMap() {
        super();
    }

    public SimpleArrayMap(int capacity) {
        super(capacity);
    }
}
