package zenvizo.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.convert.MessageUtility;

/**
 * Record of a text message (platform character set), cut into fields by separators, one per
 * nesting level: the first separator cuts the fields of this record; a field that holds a nested
 * message record (the template's value is one, or its description names a record) is cut by the
 * next separators. Writing joins the fields back the same way.
 */
public class MessageIndexedRecord extends AbstractIndexedRecord implements MsgIndexedRecord, Streamable
{
	static final long serialVersionUID = 1L;

	MessageIndexedRecord()
	{
	}

	public void read(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];

		for (int n; (n = in.read(buf)) != -1;)
			b.write(buf, 0, n);

		cut(b.toString());
	}

	public void write(OutputStream out) throws IOException
	{
		String sep = values.size() > 1 ? separator() : null;
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < values.size(); i++)
		{
			Object v = values.get(i);

			if (i > 0)
				sb.append(sep);

			if (v instanceof MessageMappedRecord)
				v = ((MessageMappedRecord)v).record;

			// as cut does: a nested record takes the separators left after this record's own
			if (v instanceof MessageIndexedRecord && metaData.separator != null && metaData.separator.length > 1)
			{
				v = ((MessageIndexedRecord)v).clone();
				((MessageIndexedRecord)v).metaData.separator = Arrays.copyOfRange(metaData.separator, 1, metaData.separator.length);
			}

			if (v instanceof Record)
				sb.append(MessageUtility.formatString((Record)v, null));
			else if (v != null)
				sb.append(v);
		}

		out.write(sb.toString().getBytes());
	}

	/**
	 * Replaces the values by the fields of text; the values held before are the templates of the
	 * nested records.
	 */
	void cut(String text) throws IOException
	{
		String[] sep = metaData.separator;
		String[] parts = text.split(Pattern.quote(separator()), -1);
		ArrayList templates = values;
		values = new ArrayList(parts.length);

		for (int i = 0; i < parts.length; i++)
		{
			Object t = i < templates.size() ? templates.get(i) : null;
			FieldDescription fd = i < metaData.size() ? (FieldDescription)metaData.get(i) : null;
			MessageIndexedRecord r = null;

			if (t instanceof MessageMappedRecord)
				r = (MessageIndexedRecord)((MessageMappedRecord)t).record;
			else if (t instanceof MessageIndexedRecord)
				r = (MessageIndexedRecord)t;
			else if (fd != null && (fd.recordKey != null || fd.recordName != null))
			{
				r = new MessageIndexedRecord();
				r.recordName = fd.recordName;
			}

			// fields to recognize stay raw text for the recognizer
			if (r == null || metaData.recognizeFields)
			{
				values.add(parts[i]);
				continue;
			}

			r = (MessageIndexedRecord)r.clone();

			// as in the recognizer: with no separator left, the nested record keeps its own
			if (sep.length > 1)
				r.metaData.separator = Arrays.copyOfRange(sep, 1, sep.length);

			r.cut(parts[i]);
			values.add(t instanceof MessageIndexedRecord ? (Object)r : new MessageMappedRecord(r));
		}
	}

	String separator() throws IOException
	{
		String[] sep = metaData.separator;

		if (sep == null || sep.length == 0 || sep[0] == null || sep[0].length() == 0)
			throw new IOException("Record " + recordName + ": no separator to cut the message");

		return sep[0];
	}
}
