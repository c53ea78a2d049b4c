package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.MessageMetaData;

/**
 * An indexed record of message fields, described by its metadata.
 */
public interface MsgIndexedRecord extends IndexedRecord
{
	MessageMetaData getMetaData();
}
