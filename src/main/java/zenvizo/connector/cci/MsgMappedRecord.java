package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

/**
 * A view by field name of a message record.
 */
public interface MsgMappedRecord extends MappedRecord
{
	MsgIndexedRecord getIndexedRecord();
}
