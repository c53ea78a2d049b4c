package zenvizo.connector;

import java.io.Serializable;

/**
 * One field of a message record: its name and Java type, where it lies in the message (position
 * and length, or separator rank), its padding and the values it may take. A field whose record key
 * is set holds a nested record (recordKey/recordName).
 */
public class FieldDescription implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	String name;
	String recordName;
	String recordKey;
	String javaType = "java.lang.String";
	int maxlength;
	int pos;
	int len;
	String padding;
	String justify;
	boolean required;
	String[] values;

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

		if (maxlength > 0)
			attribute(sb, "maxlength", Integer.toString(maxlength));

		if (len > 0)
		{
			attribute(sb, "pos", Integer.toString(pos));
			attribute(sb, "len", Integer.toString(len));
		}

		attribute(sb, "padding", padding);
		attribute(sb, "justify", justify);
		attribute(sb, "required", Boolean.toString(required));

		if (values != null)
		{
			StringBuffer v = new StringBuffer();

			for (int i = 0; i < values.length; i++)
				v.append(i > 0 ? "," : "").append(values[i]);

			attribute(sb, "values", v.toString());
		}

		return sb.append("/>").toString();
	}

	static void attribute(StringBuffer sb, String n, String v)
	{
		if (v == null)
			return;

		sb.append(' ').append(n).append("=\"");

		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);

			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}

		sb.append('"');
	}
}
