package zenvizo.connector;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Record;

/**
 * Values of a connector record, in the order of its field descriptions.
 */
abstract class AbstractIndexedRecord extends AbstractList implements IndexedRecord, Cloneable
{
	static final long serialVersionUID = 1L;

	ArrayList values = new ArrayList();
	String recordName;
	String recordShortDescription;
	MessageMetaData metaData = new MessageMetaData();

	public Object get(int i)
	{
		return values.get(i);
	}

	public Object set(int i, Object o)
	{
		return values.set(i, o);
	}

	public void add(int i, Object o)
	{
		values.add(i, o);
	}

	public Object remove(int i)
	{
		return values.remove(i);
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

	public MessageMetaData getMetaData()
	{
		return metaData;
	}

	/**
	 * A copy of the values (the nested records shared) and of the description.
	 */
	public Object clone()
	{
		try
		{
			AbstractIndexedRecord r = (AbstractIndexedRecord)super.clone();
			r.values = new ArrayList(values);
			r.metaData = (MessageMetaData)metaData.clone();
			return r;
		}
		catch (CloneNotSupportedException x)
		{
			throw new InternalError(x.toString());
		}
	}

	/**
	 * A copy in depth: nested records are copied too.
	 */
	AbstractIndexedRecord realClone()
	{
		AbstractIndexedRecord r = (AbstractIndexedRecord)clone();

		for (int i = 0; i < r.values.size(); i++)
		{
			Object v = r.values.get(i);

			if (v instanceof AbstractIndexedRecord)
				r.values.set(i, ((AbstractIndexedRecord)v).realClone());
			else if (v instanceof IndexedMappedRecord)
				r.values.set(i, ((IndexedMappedRecord)v).realClone());
			else if (v instanceof Record)
			{
				try
				{
					r.values.set(i, ((Record)v).clone());
				}
				catch (CloneNotSupportedException x)
				{
				}
			}
		}

		return r;
	}

	/**
	 * The description of the record (for display).
	 */
	public String toString()
	{
		return metaData.toString();
	}
}
