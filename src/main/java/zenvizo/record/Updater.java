package zenvizo.record;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.Serialization;

/**
 * Prepares the qualifiers of DOM records for the data engine: update records in the record's
 * metadata the key and name it is stored under, regress gives the qualifier without them, and
 * before/afterSerialization put then drop the record name the repository needs to rebuild a
 * record from its metadata alone.
 */
public final class Updater
{
	static final String KEY = "key";
	static final String NAME = "name";
	static final String RECORD_NAME = "record-name";

	private Updater()
	{
	}

	public static MessageQualifier update(MessageQualifier mq, String key)
	{
		if (mq.getRecord() instanceof DomRecord)
		{
			DomRecord r = (DomRecord)mq.getRecord();

			if (r.getMetaData() == null)
				r.createMetaData();

			r.getMetaData().putProperty(KEY, key);

			if (mq.getName() != null)
				r.getMetaData().putProperty(NAME, mq.getName());
		}

		return mq;
	}

	/**
	 * A copy of the qualifier whose record is a copy without the data engine's properties.
	 */
	public static MessageQualifier regress(MessageQualifier mq) throws CloneNotSupportedException
	{
		if (!(mq.getRecord() instanceof DomRecordImpl))
			return mq;

		MessageQualifier copy = new MessageQualifier();
		copy.setName(mq.getName());
		copy.setFormula(mq.getFormula());

		DomRecordImpl r = (DomRecordImpl)((DomRecordImpl)mq.getRecord()).clone();

		if (r.metaData != null)
		{
			DomMetaData md = copy(r.metaData);
			md.removeProperty(KEY);
			md.removeProperty(NAME);
			r.metaData = md;
		}

		copy.setRecord((DomIndexedRecordImpl)r);
		return copy;
	}

	static DomMetaData copy(DomMetaData md) throws CloneNotSupportedException
	{
		try
		{
			return (DomMetaData)Serialization.getBufferedObject(Serialization.getByteBuffer(md));
		}
		catch (Exception x)
		{
			CloneNotSupportedException cx = new CloneNotSupportedException(x.toString());
			cx.initCause(x);
			throw cx;
		}
	}

	public static void beforeSerialization(DomIndexedRecord r)
	{
		if (r.getMetaData() == null)
			r.createMetaData();

		r.getMetaData().putProperty(RECORD_NAME, r.getRecordName());
	}

	public static void afterSerialization(DomIndexedRecord r)
	{
		if (r.getMetaData() != null)
			r.getMetaData().removeProperty(RECORD_NAME);
	}
}
