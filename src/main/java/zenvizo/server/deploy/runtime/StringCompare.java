package zenvizo.server.deploy.runtime;

import java.util.Comparator;

/**
 * Orders strings by String.compareTo, with null before any string, so that property names can
 * be sorted into an order-independent text.
 */
public class StringCompare implements Comparator {

    public int compare(Object a, Object b) {
        if (a == null)
            return (b == null) ? 0 : -1;
        if (b == null)
            return 1;
        return ((String)a).compareTo((String)b);
    }
}
