package zenvizo.sql;

import java.util.Collection;

/**
 * Collection of finder results fetched lazily, getFetchSize elements at a time.
 */
public interface LazyCollection extends Collection {

	int getFetchSize();
}
