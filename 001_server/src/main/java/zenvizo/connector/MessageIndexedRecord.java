package zenvizo.connector;

import zenvizo.connector.cci.MsgIndexedRecord;

/**
 * Record of a text message, cut into fields by separators or at fixed positions.
 */
public class MessageIndexedRecord extends AbstractIndexedRecord implements MsgIndexedRecord
{
	static final long serialVersionUID = 1L;

	MessageIndexedRecord()
	{
	}
}
