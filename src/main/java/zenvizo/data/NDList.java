package zenvizo.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ordered list of named entries (NDEntry), whose values may be lists again: the answer of a
 * management listing such as "active".
 */
public class NDList implements Serializable {

	static final long serialVersionUID = 1L;

	ArrayList entries = new ArrayList();

	public void add(NDEntry e) {
		entries.add(e);
	}

	public int size() {
		return entries.size();
	}

	/** The NDEntry at index i. */
	public Object get(int i) {
		return entries.get(i);
	}
}
