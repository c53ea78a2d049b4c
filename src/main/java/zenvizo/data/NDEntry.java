package zenvizo.data;

import java.io.Serializable;

/**
 * One entry of an NDList: a name and its value (a nested NDList, or e.g. an array of records).
 */
public class NDEntry implements Serializable {

	static final long serialVersionUID = 1L;

	String name;
	Object value;

	public NDEntry(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
