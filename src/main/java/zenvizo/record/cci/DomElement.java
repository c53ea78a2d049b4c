package zenvizo.record.cci;

/**
 * An element of a DOM record: a record or a data leaf, with its attributes.
 */
public interface DomElement
{
	String getElementName();

	/**
	 * The attribute's value, null when absent.
	 */
	String getAttribute(String name);

	void setAttribute(String name, String value);
}
