/*
 * Gives code outside the package static access to package-private constructors and methods of the
 * connector records and managed connections, and renders any record as indented text.
 * simpleDisplay starts the rendering; display and line call each other. display writes a record's
 * header, its entries and its closing bracket, and line writes one named value, going one level
 * deeper through display whenever that value is itself a record.
 */
package zenvizo.connector;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.manager.AbstractResourceSecurity;

/**
 * Static bridges into the package-private parts of the connector classes.
 */
public final class DelegateCon
{
	private DelegateCon()
	{
	}

	public static void setForceStop(AbstractManagedConnection mc, boolean how)
	{
		mc.setForceStop(how);
	}

	/**
	 * The credentials of the factory's connector (credentials.properties through its class
	 * loader), or null.
	 */
	public static AbstractResourceSecurity getAbstractResourceSecurity(AbstractManagedConnectionFactory mcf)
	throws Exception
	{
		// The class loader is taken from the factory's "classLoader" specific property and passed
		// on to AbstractResourceSecurity.load.
		return AbstractResourceSecurity.load((ClassLoader)mcf.getSpecificProperty("classLoader"));
	}

	public static IndexedRecord createMessageIndexedRecord()
	{
		return new MessageIndexedRecord();
	}

	public static IndexedRecord createXMLIndexedRecord()
	{
		return new XMLIndexedRecord();
	}

	public static IndexedRecord createObjectIndexedRecord()
	{
		return new ObjectIndexedRecordImpl();
	}

	public static IndexedRecord createPropertyIndexedRecord()
	{
		return new PropertyIndexedRecordImpl();
	}

	public static MappedRecord createMessageMappedRecord(MessageIndexedRecord r)
	{
		return new MessageMappedRecord(r);
	}

	public static MappedRecord createObjectMappedRecord(ObjectIndexedRecordImpl r)
	{
		// Object, property and XML records all share the generic IndexedMappedRecord view; only
		// message records get a MessageMappedRecord.
		return new IndexedMappedRecord(r);
	}

	public static MappedRecord createPropertyMappedRecord(PropertyIndexedRecordImpl r)
	{
		return new IndexedMappedRecord(r);
	}

	public static MappedRecord createXMLMappedRecord(XMLIndexedRecord r)
	{
		return new IndexedMappedRecord(r);
	}

	public static MessageIndexedRecord realClone(MessageIndexedRecord r)
	{
		return (MessageIndexedRecord)r.realClone();
	}

	public static ObjectIndexedRecordImpl realClone(ObjectIndexedRecordImpl r)
	{
		return (ObjectIndexedRecordImpl)r.realClone();
	}

	public static PropertyIndexedRecordImpl realClone(PropertyIndexedRecordImpl r)
	{
		return (PropertyIndexedRecordImpl)r.realClone();
	}

	/**
	 * The record as indented text, one value a line, nested records one level deeper.
	 */
	public static String simpleDisplay(Record r, String indent)
	{
		StringBuffer sb = new StringBuffer();
		// A null indent counts as no indentation.
		display(sb, r, indent == null ? "" : indent);
		return sb.toString();
	}

	static void display(StringBuffer sb, Object o, String indent)
	{
		// Mapped records are tested before indexed ones, so an object that is both a Map and a
		// List prints in braces as a map.
		if (o instanceof MappedRecord)
		{
			sb.append(indent).append(((Record)o).getRecordName()).append(" {\n");

			// Entries come in the map's own iteration order, which for IndexedMappedRecord is
			// field order.
			for (Iterator it = ((Map)o).entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry)it.next();
				line(sb, String.valueOf(e.getKey()), e.getValue(), indent + "  ");
			}

			sb.append(indent).append("}\n");
		}
		else if (o instanceof IndexedRecord)
		{
			sb.append(indent).append(((Record)o).getRecordName()).append(" [\n");
			List l = (List)o;

			// Example: record R holding "a" and a nested record N holding "b", indent "", gives
			// the lines "R [", "  0: a", "  1:", "    N [", "      0: b", "    ]" and "]".
			for (int i = 0; i < l.size(); i++)
				line(sb, Integer.toString(i), l.get(i), indent + "  ");

			sb.append(indent).append("]\n");
		}
		else
			sb.append(indent).append(o).append('\n');
	}

	static void line(StringBuffer sb, String name, Object v, String indent)
	{
		// A nested record goes on its own lines under its name, two spaces deeper than the name.
		if (v instanceof Record)
		{
			sb.append(indent).append(name).append(":\n");
			display(sb, v, indent + "  ");
		}
		else
			sb.append(indent).append(name).append(": ").append(v).append('\n');
	}
}
