package zenvizo.record;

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
	 * An indexed view of the element of another record, see getRaw.
	 */
	public static DomIndexedRecord createIndexedRecord(Object raw)
	{
		return new DomIndexedRecordImpl((Element)raw);
	}

	public static DomMappedRecord createMappedRecord()
	{
		return new DomMappedRecordImpl(DomRecordImpl.newElement("record"));
	}

	public static DomMappedRecord createMappedRecord(Object raw)
	{
		return new DomMappedRecordImpl((Element)raw);
	}

	/**
	 * The DOM element under the record.
	 */
	public static Object getRaw(DomRecord r)
	{
		return ((DomRecordImpl)r).element;
	}
}
