package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * An indexed record whose fields are properties (of a java.util.Properties or a JMS message).
 */
public interface PropertyIndexedRecord extends IndexedRecord
{
}
