package zenvizo.record.cci;

import javax.resource.cci.Record;

/**
 * A record over an XML element: its child elements are records and data leaves.
 */
public interface DomRecord extends Record, DomElement
{
	/**
	 * Replaces the name, attributes and content of the record by those of the XML text.
	 */
	void parse(String xml);

	/**
	 * The record as XML text, as its metadata's properties ask.
	 */
	Object assemble();

	/**
	 * Gives the record a new, empty metadata.
	 */
	void createMetaData();

	/**
	 * The metadata, null when none was created or set.
	 */
	DomMetaData getMetaData();

	/**
	 * Appends a child record (an indexed one).
	 */
	DomRecord addRecord(String name);

	/**
	 * Appends a child data leaf.
	 */
	DomData addData(String name);

	/**
	 * Empties every data leaf, keeping the elements and their attributes.
	 */
	void clearValues();
}
