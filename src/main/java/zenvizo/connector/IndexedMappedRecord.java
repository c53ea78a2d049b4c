package zenvizo.connector;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.resource.cci.MappedRecord;

/**
 * A view by field name of a connector record: the keys are the field names of its description,
 * the values those of the record. Changes go through to the record.
 */
class IndexedMappedRecord extends AbstractMap implements MappedRecord, Cloneable
{
	static final long serialVersionUID = 1L;

	AbstractIndexedRecord record;
	String recordShortDescription;

	IndexedMappedRecord(AbstractIndexedRecord record)
	{
		this.record = record;
	}

	public Object get(Object name)
	{
		int i = record.metaData.indexOf((String)name);
		return i == -1 || i >= record.size() ? null : record.get(i);
	}

	/**
	 * Sets the value of a described field; a name not described is added as a new field.
	 */
	public Object put(Object name, Object value)
	{
		int i = record.metaData.indexOf((String)name);

		if (i == -1)
		{
			add((String)name, value);
			return null;
		}

		while (record.size() <= i)
			record.add(null);

		return record.set(i, value);
	}

	/**
	 * Appends a field and its value.
	 */
	public void add(String name, Object value)
	{
		record.metaData.add(new FieldDescription(name));

		while (record.size() < record.metaData.size() - 1)
			record.add(null);

		record.add(value);
	}

	public boolean containsKey(Object name)
	{
		return record.metaData.indexOf((String)name) != -1;
	}

	public Set entrySet()
	{
		return new AbstractSet()
		{
			public int size()
			{
				return record.metaData.size();
			}

			public Iterator iterator()
			{
				return new Iterator()
				{
					int i = 0;

					public boolean hasNext()
					{
						return i < record.metaData.size();
					}

					public Object next()
					{
						if (!hasNext())
							throw new NoSuchElementException();

						final int k = i++;

						return new Map.Entry()
						{
							public Object getKey()
							{
								return ((FieldDescription)record.metaData.get(k)).name;
							}

							public Object getValue()
							{
								return k < record.size() ? record.get(k) : null;
							}

							public Object setValue(Object v)
							{
								return put(getKey(), v);
							}
						};
					}

					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	public String getRecordName()
	{
		return record.getRecordName();
	}

	public void setRecordName(String name)
	{
		record.setRecordName(name);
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
		return record.metaData;
	}

	/**
	 * A view over a copy of the record.
	 */
	public Object clone()
	{
		try
		{
			IndexedMappedRecord m = (IndexedMappedRecord)super.clone();
			m.record = (AbstractIndexedRecord)record.clone();
			return m;
		}
		catch (CloneNotSupportedException x)
		{
			throw new InternalError(x.toString());
		}
	}

	IndexedMappedRecord realClone()
	{
		IndexedMappedRecord m = (IndexedMappedRecord)clone();
		m.record = record.realClone();
		return m;
	}
}
