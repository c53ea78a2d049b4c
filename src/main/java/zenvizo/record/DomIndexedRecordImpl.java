/*
 * Exposes a record's element as a java.util.List of its child elements. Each call builds a fresh
 * AbstractList view whose get, size, set, add and remove work directly on the DOM and rescan the
 * children every time, and every List method of the record delegates to that view. Items read back
 * are made by wrap, so a child that is marked or has children comes back as a record, and any
 * other child as a data leaf.
 */
package zenvizo.record;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;

/**
 * A DOM record as the list of its child elements: get(i) gives a DomIndexedRecord or a DomData,
 * add takes a DomRecord (its element is moved, or copied from another document, under this one)
 * or a value (added as a data leaf named "data").
 */
class DomIndexedRecordImpl extends DomRecordImpl implements DomIndexedRecord
{
	static final long serialVersionUID = 1L;

	DomIndexedRecordImpl(Element element)
	{
		super(element);
	}

	public void setMetaData(DomMetaData md)
	{
		metaData = md;
	}

	/**
	 * The element of a value to insert.
	 */
	Node node(Object o)
	{
		// Records and leaves give their own element, moved or copied by adopt. Any other value,
		// null included, becomes a new "data" element holding its text: 5 gives <data>5</data>.
		if (o instanceof DomRecordImpl)
			return adopt(((DomRecordImpl)o).element);

		if (o instanceof DomDataImpl)
			return adopt(((DomDataImpl)o).element);

		Element e = element.getOwnerDocument().createElement("data");
		e.setTextContent(o == null ? "" : o.toString());
		return e;
	}

	Node adopt(Element e)
	{
		if (e.getOwnerDocument() == element.getOwnerDocument())
		{
			if (e.getParentNode() != null)
				e.getParentNode().removeChild(e);

			return e;
		}

		// The record marks live in DOM user data, which importNode does not carry over, so
		// copyMarks sets them again on the copy.
		Element copy = (Element)element.getOwnerDocument().importNode(e, true);
		copyMarks(e, copy);
		return copy;
	}

	/**
	 * The list view over the current element.
	 */
	List list()
	{
		return new AbstractList()
		{
			public Object get(int i)
			{
				// Elements are returned as new views, not copies; contains, indexOf and
				// remove(Object) still work because equality compares the wrapped element.
				return wrap((Element)childElements(element).get(i));
			}

			public int size()
			{
				return childElements(element).size();
			}

			public Object set(int i, Object o)
			{
				Element old = (Element)childElements(element).get(i);
				Object prev = wrap(old);
				// node(o) runs before the replacement, so a record from the same document is first
				// detached from its old parent.
				element.replaceChild(node(o), old);
				return prev;
			}

			public void add(int i, Object o)
			{
				List c = childElements(element);

				// Index size appends, since there is no element to insert before.
				if (i == c.size())
					element.appendChild(node(o));
				else
					element.insertBefore(node(o), (Element)c.get(i));
			}

			public Object remove(int i)
			{
				Element old = (Element)childElements(element).get(i);
				element.removeChild(old);
				return wrap(old);
			}
		};
	}

	public int size()
	{
		return list().size();
	}

	public boolean isEmpty()
	{
		return list().isEmpty();
	}

	public boolean contains(Object o)
	{
		return list().contains(o);
	}

	public Iterator iterator()
	{
		return list().iterator();
	}

	public Object[] toArray()
	{
		return list().toArray();
	}

	public Object[] toArray(Object[] a)
	{
		return list().toArray(a);
	}

	public boolean add(Object o)
	{
		return list().add(o);
	}

	public boolean remove(Object o)
	{
		return list().remove(o);
	}

	public boolean containsAll(Collection c)
	{
		return list().containsAll(c);
	}

	public boolean addAll(Collection c)
	{
		return list().addAll(c);
	}

	public boolean addAll(int i, Collection c)
	{
		return list().addAll(i, c);
	}

	public boolean removeAll(Collection c)
	{
		return list().removeAll(c);
	}

	public boolean retainAll(Collection c)
	{
		return list().retainAll(c);
	}

	public void clear()
	{
		list().clear();
	}

	public Object get(int i)
	{
		return list().get(i);
	}

	public Object set(int i, Object o)
	{
		return list().set(i, o);
	}

	public void add(int i, Object o)
	{
		list().add(i, o);
	}

	public Object remove(int i)
	{
		return list().remove(i);
	}

	public int indexOf(Object o)
	{
		return list().indexOf(o);
	}

	public int lastIndexOf(Object o)
	{
		return list().lastIndexOf(o);
	}

	public ListIterator listIterator()
	{
		return list().listIterator();
	}

	public ListIterator listIterator(int i)
	{
		return list().listIterator(i);
	}

	public List subList(int from, int to)
	{
		return list().subList(from, to);
	}
}
