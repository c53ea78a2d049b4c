package zenvizo.connector;

import zenvizo.connector.cci.PropertyIndexedRecord;

/**
 * Record of properties (java.util.Properties or JMS message properties): one value per property.
 */
public class PropertyIndexedRecordImpl extends AbstractIndexedRecord implements PropertyIndexedRecord
{
	static final long serialVersionUID = 1L;

	PropertyIndexedRecordImpl()
	{
		metaData.format = null;
	}
}
