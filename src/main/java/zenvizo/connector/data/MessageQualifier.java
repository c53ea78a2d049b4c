/*
 * Holds one qualifier's name, formulas, record template, enable flag and modification time, all
 * set through setters. accept decides recognition by building a fresh Formula for each formula
 * string on every call, so nothing is cached between messages. display renders the same data as
 * XML text, with nested formula and record elements.
 */
package zenvizo.connector.data;

import java.io.Serializable;

import javax.resource.cci.IndexedRecord;

import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DomRecord;

/**
 * A recognizable message: its name, the formulas a message must all satisfy, and the record
 * template of its content.
 */
public class MessageQualifier implements Serializable
{
	static final long serialVersionUID = 1L;

	String name;
	IndexedRecord record;
	String[] formula;
	boolean enable = true;
	/**
	 * 0 means unset, and display then omits the attribute.
	 */
	long lastModified;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IndexedRecord getRecord()
	{
		return record;
	}

	public void setRecord(IndexedRecord record)
	{
		this.record = record;
	}

	public String[] getFormula()
	{
		return formula;
	}

	public void setFormula(String[] formula)
	{
		this.formula = formula;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public void setLastModified(long time)
	{
		lastModified = time;
	}

	/**
	 * Whether the message text satisfies every formula (a qualifier without formula matches
	 * nothing).
	 *
	 * @throws IllegalArgumentException for a malformed formula
	 */
	boolean accept(String text)
	{
		// Disabled or formula-less qualifiers return false without evaluating anything.
		if (!enable || formula == null || formula.length == 0)
			return false;

		for (int i = 0; i < formula.length; i++)
			if (formula[i] != null && !new Formula(formula[i]).matches(text))
				return false;

		return true;
	}

	/**
	 * The qualifier as XML text.
	 */
	public String display()
	{
		StringBuffer sb = new StringBuffer("<message-qualifier name=\"");
		sb.append(DomRecordImpl.escape(name, true)).append("\" enable=\"").append(enable).append("\"");

		if (lastModified != 0)
			sb.append(" last-modified=\"").append(lastModified).append("\"");

		sb.append(">\n");

		for (int i = 0; formula != null && i < formula.length; i++)
			sb.append("  <formula>").append(DomRecordImpl.escape(formula[i], false)).append("</formula>\n");

		// A DomRecord is written as its assembled text; any other record as toString, with its
		// record name added.
		if (record instanceof DomRecord)
		{
			sb.append("  <record class=\"").append(record.getClass().getName()).append("\">\n");
			sb.append(((DomRecord)record).assemble()).append('\n');
			sb.append("  </record>\n");
		}
		else if (record != null)
		{
			sb.append("  <record class=\"").append(record.getClass().getName()).append("\" name=\"");
			sb.append(DomRecordImpl.escape(record.getRecordName(), true)).append("\">\n");

			sb.append(record.toString()).append('\n');
			sb.append("  </record>\n");
		}

		return sb.append("</message-qualifier>").toString();
	}
}
