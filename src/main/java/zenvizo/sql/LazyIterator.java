package zenvizo.sql;

import java.util.Iterator;

/**
 * Iterator over finder results that are fetched as the iteration goes; close releases what it
 * holds when the iteration is given up.
 */
public interface LazyIterator extends Iterator {

	void close();
}
