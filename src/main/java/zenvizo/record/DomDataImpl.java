/*
 * Wraps one element as a leaf: its text and attributes are read and written on the element itself,
 * and two leaves are equal only when they hold the very same element.
 */
package zenvizo.record;

import org.w3c.dom.Element;

import zenvizo.record.cci.DomData;

/**
 * A data leaf of a DOM record: an element and its text.
 */
class DomDataImpl implements DomData
{
	Element element;

	DomDataImpl(Element element)
	{
		this.element = element;
	}

	public String getElementName()
	{
		return element.getTagName();
	}

	public String getAttribute(String name)
	{
		// DOM returns an empty string for a missing attribute, so hasAttribute is what lets
		// absence come back as null.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public void setAttribute(String name, String value)
	{
		element.setAttribute(name, value);
	}

	public Object getValue()
	{
		return element.getTextContent();
	}

	public void setValue(Object value)
	{
		element.setTextContent(value == null ? "" : value.toString());
	}

	public boolean equals(Object o)
	{
		return o instanceof DomDataImpl && ((DomDataImpl)o).element == element;
	}

	public int hashCode()
	{
		return element.hashCode();
	}

	public String toString()
	{
		return element.getTextContent();
	}
}
