package zenvizo.connector;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * An indexed record over a list of values: the common part of the ACP and the message records.
 */
abstract class ListRecord extends AbstractList implements IndexedRecord, Cloneable
{
	static final long serialVersionUID = 1L;

	ArrayList values = new ArrayList();
	String recordName;
	protected String recordShortDescription;

	public Object get(int index)
	{
		return values.get(index);
	}

	public Object set(int index, Object o)
	{
		return values.set(index, o);
	}

	public void add(int index, Object o)
	{
		values.add(index, o);
	}

	public Object remove(int index)
	{
		return values.remove(index);
	}

	public int size()
	{
		return values.size();
	}

	public String getRecordName()
	{
		return recordName;
	}

	public void setRecordName(String name)
	{
		recordName = name;
	}

	public String getRecordShortDescription()
	{
		return recordShortDescription;
	}

	public void setRecordShortDescription(String description)
	{
		recordShortDescription = description;
	}

	/**
	 * Same runtime class and fields; the value list is a copy.
	 */
	public Object clone()
	{
		try
		{
			ListRecord r = (ListRecord)super.clone();
			r.values = new ArrayList(values);
			return r;
		}
		catch (CloneNotSupportedException x)
		{
			throw new InternalError(x.toString());
		}
	}
}
