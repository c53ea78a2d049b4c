/*
 * Turns config properties into one string of name=value pairs, each followed by a comma and
 * ordered by StringCompare, so arrays holding the same properties in a different order give equal
 * strings and equal hash codes.
 */
package zenvizo.server.deploy.runtime;

import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.server.deploy.ConfigProperty;

public class PropertyComparator {	
	public static String toString(ConfigProperty[] cp) {
		TreeMap prop = new TreeMap(new StringCompare());
		for (int i = 0; cp != null && i < cp.length; i++) {
			// A repeated name keeps its last value, and a null value becomes the text null.
			prop.put(
				cp[i].getConfigPropertyName(),
				(cp[i].getConfigPropertyValue() == null
					? "null"
					: cp[i].getConfigPropertyValue().toString()));
		}
		StringBuffer sb = new StringBuffer();
		for (Iterator it = prop.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			sb.append(name);
			sb.append('=');
			sb.append((String) prop.get(name));
			sb.append(',');
		}
		return sb.toString();
	}
	public static int hashCode(ConfigProperty[] cp) {
        return toString(cp).hashCode();
    }
}
