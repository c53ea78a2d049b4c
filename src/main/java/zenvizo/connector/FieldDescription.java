package zenvizo.connector;

import java.io.Serializable;

import zenvizo.record.DomRecordImpl;

/**
 * One field of a message record: its name and Java type. A field whose record key is set holds a
 * nested record (recordKey/recordName).
 */
public class FieldDescription implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	String name;
	String recordName;
	String recordKey;
	String javaType = "java.lang.String";

	FieldDescription(String name)
	{
		this.name = name;
	}

	public String getRecordKey()
	{
		return recordKey;
	}

	public String getRecordName()
	{
		return recordName;
	}

	public void setJavaType(String type)
	{
		javaType = type;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	protected Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException x)
		{
			throw new InternalError(x.toString());
		}
	}

	/**
	 * The field as an XML element.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<field");
		attribute(sb, "name", name);
		attribute(sb, "recordName", recordName);
		attribute(sb, "recordKey", recordKey);
		attribute(sb, "type", javaType);
		return sb.append("/>").toString();
	}

	static void attribute(StringBuffer sb, String n, String v)
	{
		if (v == null)
			return;

		sb.append(' ').append(n).append("=\"").append(DomRecordImpl.escape(v, true)).append('"');
	}
}
