package zenvizo.connector;

import javax.resource.cci.Record;

/**
 * Values of a connector record, in the order of its field descriptions.
 */
abstract class AbstractIndexedRecord extends ListRecord
{
	static final long serialVersionUID = 1L;

	MessageMetaData metaData = new MessageMetaData();

	public MessageMetaData getMetaData()
	{
		return metaData;
	}

	/**
	 * A copy of the values (the nested records shared) and of the description.
	 */
	public Object clone()
	{
		AbstractIndexedRecord r = (AbstractIndexedRecord)super.clone();
		r.metaData = (MessageMetaData)metaData.clone();
		return r;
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
