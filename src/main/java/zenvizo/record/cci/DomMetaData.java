package zenvizo.record.cci;

import java.io.Serializable;
import java.util.Properties;

/**
 * Properties of a DOM record: how assemble writes it (generate-all, indent, xmlns, noxml, header,
 * cdata-encoding, each "true" or "false") and what the data engine keeps to rebuild it.
 */
public class DomMetaData implements Serializable
{
	static final long serialVersionUID = 1L;

	Properties properties = new Properties();

	public void putProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}

	public void removeProperty(String name)
	{
		properties.remove(name);
	}

	/**
	 * The property's value, or the default when it is unset.
	 */
	public boolean is(String name, boolean byDefault)
	{
		String v = properties.getProperty(name);
		return v == null ? byDefault : "true".equals(v);
	}

	public String toString()
	{
		return "DomMetaData" + new java.util.TreeMap(properties);
	}
}
