/*
 * Process-wide map through which code can publish objects and look them up by string key; access
 * is synchronized, and a later put under the same key replaces the earlier object.
 */
package zenvizo.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static registry for sharing objects by key.
 */
public class SharedAccess {

    static Map map = Collections.synchronizedMap(new HashMap());

    public SharedAccess() {
    }

    public static void putAccessibleObject(String key, Object obj) {
        map.put(key, obj);
    }

    public static Object getAccessibleObject(String key) {
        return map.get(key);
    }
}
