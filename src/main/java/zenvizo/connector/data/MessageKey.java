package zenvizo.connector.data;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One message key of a repository: its qualifiers by name (in recognition order) and the class
 * names of its message iterator and writer.
 */
class MessageKey implements Serializable
{
	static final long serialVersionUID = 1L;

	String name;
	String iterator;
	String writer;
	String lastUpdate;
	LinkedHashMap qualifiers = new LinkedHashMap();

	MessageKey(String name)
	{
		this.name = name;
	}
}
