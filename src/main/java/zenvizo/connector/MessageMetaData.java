package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Description of a connector record: its fields (FieldDescription), the message key of the
 * record, and how a message is cut into fields (SEPARATOR_USED: by separators, one per nesting
 * level).
 */
public class MessageMetaData implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	public static final String SEPARATOR_USED = "SEPARATOR_USED";

	ArrayList fields = new ArrayList();
	String key;
	String recordKey;
	String format = SEPARATOR_USED;
	String[] separator;
	boolean recognizeFields;

	/**
	 * The FieldDescription of field i.
	 */
	public Object get(int i)
	{
		return fields.get(i);
	}

	public int size()
	{
		return fields.size();
	}

	/**
	 * The message key the record belongs to.
	 */
	public String getKey()
	{
		return key;
	}

	/**
	 * The key of the record this one is nested in (XML records).
	 */
	public String getRecordKey()
	{
		return recordKey;
	}

	public String[] getSeparator()
	{
		return separator;
	}

	public void setSeparator(String[] sep)
	{
		separator = sep;
	}

	/**
	 * Whether the fields are themselves messages to recognize (in the record key).
	 */
	public boolean getRecognizeFields()
	{
		return recognizeFields;
	}

	public void setRecognizeFields(boolean how)
	{
		recognizeFields = how;
	}

	void add(FieldDescription fd)
	{
		fields.add(fd);
	}

	int indexOf(String name)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			FieldDescription fd = (FieldDescription)fields.get(i);

			if (name == null ? fd.name == null : name.equals(fd.name))
				return i;
		}

		return -1;
	}

	/**
	 * A copy with copies of the field descriptions.
	 */
	public Object clone()
	{
		try
		{
			MessageMetaData md = (MessageMetaData)super.clone();
			md.fields = new ArrayList(fields.size());

			for (int i = 0; i < fields.size(); i++)
				md.fields.add(((FieldDescription)fields.get(i)).clone());

			if (separator != null)
				md.separator = separator.clone();

			return md;
		}
		catch (CloneNotSupportedException x)
		{
			throw new InternalError(x.toString());
		}
	}

	/**
	 * The description as XML.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<fields");
		FieldDescription.attribute(sb, "key", key);
		FieldDescription.attribute(sb, "recordKey", recordKey);
		FieldDescription.attribute(sb, "format", format);

		if (separator != null)
		{
			StringBuffer s = new StringBuffer();

			for (int i = 0; i < separator.length; i++)
				s.append(i > 0 ? " " : "").append(separator[i]);

			FieldDescription.attribute(sb, "separator", s.toString());
		}

		sb.append(">\n");

		for (int i = 0; i < fields.size(); i++)
			sb.append("  ").append(fields.get(i)).append('\n');

		return sb.append("</fields>").toString();
	}
}
