package zenvizo.connector;

/**
 * Record of an XML message: one value per element, a nested XMLIndexedRecord for an element with
 * children.
 */
public class XMLIndexedRecord extends AbstractIndexedRecord
{
	static final long serialVersionUID = 1L;

	XMLIndexedRecord()
	{
		metaData.format = null;
	}
}
