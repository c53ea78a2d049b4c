package zenvizo.record.cci;

import javax.resource.cci.IndexedRecord;

/**
 * A DOM record seen as the list of its child elements (DomIndexedRecord or DomData).
 */
public interface DomIndexedRecord extends DomRecord, IndexedRecord
{
	void setMetaData(DomMetaData metaData);
}
