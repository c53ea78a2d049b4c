package zenvizo.record;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;

/**
 * Static bridges to make DOM records, new or as a view of the element of another.
 */
public final class DelegateRec
{
	private DelegateRec()
	{
	}

	/**
	 * A new, empty record (element "record").
	 */
	public static DomIndexedRecord createIndexedRecord()
	{
		return new DomIndexedRecordImpl(DomRecordImpl.newElement("record"));
	}

	/**
	 * An indexed view of an element (or of a document's root), see getRaw.
	 */
	public static DomIndexedRecord createIndexedRecord(Object raw)
	{
		return new DomIndexedRecordImpl(element(raw));
	}

	public static DomMappedRecord createMappedRecord()
	{
		return new DomMappedRecordImpl(DomRecordImpl.newElement("record"));
	}

	public static DomMappedRecord createMappedRecord(Object raw)
	{
		return new DomMappedRecordImpl(element(raw));
	}

	/**
	 * The DOM element under the record.
	 */
	public static Object getRaw(DomRecord r)
	{
		return ((DomRecordImpl)r).element;
	}

	static Element element(Object raw)
	{
		if (raw instanceof Document)
			return ((Document)raw).getDocumentElement();

		return (Element)raw;
	}
}
