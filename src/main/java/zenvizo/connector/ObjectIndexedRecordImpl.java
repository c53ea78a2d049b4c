package zenvizo.connector;

/**
 * Record of a Java object message: one value per property of the object.
 */
public class ObjectIndexedRecordImpl extends AbstractIndexedRecord
{
	static final long serialVersionUID = 1L;

	ObjectIndexedRecordImpl()
	{
		metaData.format = null;
	}
}
