package zenvizo.connector;

import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;

/**
 * A view by field name of a message record.
 */
public class MessageMappedRecord extends IndexedMappedRecord implements MsgMappedRecord
{
	static final long serialVersionUID = 1L;

	MessageMappedRecord(MessageIndexedRecord record)
	{
		super(record);
	}

	public MsgIndexedRecord getIndexedRecord()
	{
		return (MessageIndexedRecord)record;
	}
}
