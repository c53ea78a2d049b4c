package zenvizo.record.cci;

/**
 * A leaf of a DOM record: an element holding text.
 */
public interface DomData extends DomElement
{
	/**
	 * The text of the element.
	 */
	Object getValue();

	/**
	 * Sets the text of the element (the value's text, empty for null).
	 */
	void setValue(Object value);
}
