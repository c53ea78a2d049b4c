/*
 * Keeps Hibernate setups by string key in a HashMap; put replaces any entry under the same key,
 * and get returns null for an unknown key.
 */
package zenvizo.server.deploy.runtime;

import java.util.HashMap;
import java.util.Map;

public class HibernatePool {

    Map map; // HashMap[String -> Hibernate]

    public HibernatePool() {
        map = new HashMap();
    }

    public void put(String key, Hibernate obj) {
	map.put(key, obj);
    }

    public Hibernate get(String key) {
	return (Hibernate) map.get(key);
    }

    public String toString() { return map.toString(); }

}
