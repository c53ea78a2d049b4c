package zenvizo.record.cci;

import javax.resource.cci.MappedRecord;

/**
 * A DOM record seen by path: get(xpath) gives the DomElement[] the XPath expression selects
 * (relative to the record's element); the entries are its child elements by name.
 */
public interface DomMappedRecord extends DomRecord, MappedRecord
{
	/**
	 * The first element of that name under the record, null if none.
	 */
	DomElement getFirst(String name);
}
