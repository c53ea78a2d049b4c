/*
 * Gives a record's element a Map face in two ways. get evaluates an XPath expression against the
 * element, while the entry set, keys, values, containsKey, remove and clear walk its child
 * elements with the tag name as key. put and putAll write text into the first child of a name, or
 * add a data leaf. Each view is rebuilt per call from a snapshot of the children.
 */
package zenvizo.record;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;

/**
 * A DOM record by path: get(xpath) evaluates the XPath expression from the record's element and
 * gives the DomElement[] of the elements selected. The map entries are the child elements by
 * name; put sets the text of the first child of that name, adding it when missing.
 */
class DomMappedRecordImpl extends DomRecordImpl implements DomMappedRecord
{
	static final long serialVersionUID = 1L;

	DomMappedRecordImpl(Element element)
	{
		super(element);
	}

	public DomElement getFirst(String name)
	{
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so a nested element of that name can be the result.
		NodeList nl = element.getElementsByTagName(name);
		return nl.getLength() == 0 ? null : wrap((Element)nl.item(0));
	}

	public Object get(Object xpath)
	{
		try
		{
			NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate((String)xpath, element,
			              XPathConstants.NODESET);
			// Two passes: the first counts element nodes to size the array, the second fills it.
			// Text or attribute nodes the expression selects are dropped, so "item/@id" gives an
			// empty array.
			int n = 0;

			for (int i = 0; i < nl.getLength(); i++)
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
					n++;

			DomElement[] res = new DomElement[n];
			n = 0;

			for (int i = 0; i < nl.getLength(); i++)
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
					res[n++] = wrap((Element)nl.item(i));

			return res;
		}
		catch (Exception x)
		{
			// Any failure here becomes an IllegalArgumentException naming the expression: a bad
			// expression, a key that is not a String, or a result that is not a node set.
			IllegalArgumentException ix = new IllegalArgumentException(xpath + ": " + x.getMessage());
			ix.initCause(x);
			throw ix;
		}
	}

	public Object put(Object name, Object value)
	{
		Element child = null;
		List c = childElements(element);

		for (int i = 0; i < c.size() && child == null; i++)
			if (((Element)c.get(i)).getTagName().equals(name))
				child = (Element)c.get(i);

		if (child == null)
		{
			DomData dd = addData((String)name);
			dd.setValue(value);
			return null;
		}

		// The returned view shares the element, so it shows the new text, not the old one; when
		// the name was missing, null is returned.
		Object prev = wrap(child);
		child.setTextContent(value == null ? "" : value.toString());
		return prev;
	}

	/**
	 * The map view over the current element.
	 */
	Map map()
	{
		return new AbstractMap()
		{
			public Set entrySet()
			{
				return new AbstractSet()
				{
					public int size()
					{
						// Keys are tag names and may repeat. Two children named "a" give two
						// entries, and the key set iterates "a" twice.
						return childElements(element).size();
					}

					public Iterator iterator()
					{
						final Iterator it = childElements(element).iterator();

						return new Iterator()
						{
							Element last;

							public boolean hasNext()
							{
								return it.hasNext();
							}

							public Object next()
							{
								last = (Element)it.next();
								final Element e = last;

								return new Map.Entry()
								{
									public Object getKey()
									{
										return e.getTagName();
									}

									public Object getValue()
									{
										return wrap(e);
									}

									public Object setValue(Object v)
									{
										Object prev = wrap(e);
										e.setTextContent(v == null ? "" : v.toString());
										return prev;
									}
								};
							}

							public void remove()
							{
								// Iteration runs over a snapshot list, so removing the last
								// returned child from the DOM leaves the walk valid; AbstractMap's
								// remove and clear depend on this.
								element.removeChild(last);
							}
						};
					}
				};
			}
		};
	}

	public int size()
	{
		return map().size();
	}

	public boolean isEmpty()
	{
		return map().isEmpty();
	}

	public boolean containsKey(Object name)
	{
		return map().containsKey(name);
	}

	public boolean containsValue(Object v)
	{
		return map().containsValue(v);
	}

	public Object remove(Object name)
	{
		return map().remove(name);
	}

	public void putAll(Map m)
	{
		for (Iterator it = m.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry)it.next();
			put(e.getKey(), e.getValue());
		}
	}

	public void clear()
	{
		map().clear();
	}

	public Set keySet()
	{
		return map().keySet();
	}

	public Collection values()
	{
		return map().values();
	}

	public Set entrySet()
	{
		return map().entrySet();
	}
}
