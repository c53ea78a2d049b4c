package zenvizo.transform.mapplets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import zenvizo.transform.MappletDefinition;

/**
 * The mapplets of the built-in category "system": classes on the server's class path, listed in
 * the class path resource zenvizo/transform/mapplets/system.properties as
 * &lt;key&gt;.&lt;name&gt;=&lt;package&gt;.&lt;Class&gt;.
 */
public class SystemMappletManager
{
	static final String LIST = "zenvizo/transform/mapplets/system.properties";

	/** key to (name to class name) */
	TreeMap mapplets = new TreeMap();

	public SystemMappletManager()
	{
		Properties p = new Properties();
		InputStream in = SystemMappletManager.class.getClassLoader().getResourceAsStream(LIST);

		if (in != null)
		{
			try
			{
				p.load(in);
				in.close();
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
		}

		for (Enumeration en = p.propertyNames(); en.hasMoreElements();)
		{
			String n = (String)en.nextElement();
			int dot = n.indexOf('.');

			if (dot <= 0)
				continue;

			String key = n.substring(0, dot);
			TreeMap names = (TreeMap)mapplets.get(key);

			if (names == null)
			{
				names = new TreeMap();
				mapplets.put(key, names);
			}

			names.put(n.substring(dot + 1), p.getProperty(n).trim());
		}
	}

	/**
	 * The mapplet key/name, null when there is none.
	 */
	public MappletDefinition getMapplet(String key, String name)
	{
		TreeMap names = (TreeMap)mapplets.get(key);
		String cn = names == null ? null : (String)names.get(name);

		if (cn == null)
			return null;

		int dot = cn.lastIndexOf('.');
		return new MappletDefinition(dot == -1 ? "" : cn.substring(0, dot), cn.substring(dot + 1));
	}

	public int countMapplets()
	{
		int n = 0;

		for (Iterator it = mapplets.values().iterator(); it.hasNext();)
			n += ((Map)it.next()).size();

		return n;
	}

	/**
	 * Keys to Boolean.TRUE, null when there is none.
	 */
	public Map listMappletKeys()
	{
		if (mapplets.size() == 0)
			return null;

		TreeMap m = new TreeMap();

		for (Iterator it = mapplets.keySet().iterator(); it.hasNext();)
			m.put(it.next(), Boolean.TRUE);

		return m;
	}

	/**
	 * Names of the key's mapplets to Boolean.TRUE, null when there is none.
	 */
	public Map listMapplets(String key)
	{
		TreeMap names = (TreeMap)mapplets.get(key);

		if (names == null)
			return null;

		TreeMap m = new TreeMap();

		for (Iterator it = names.keySet().iterator(); it.hasNext();)
			m.put(it.next(), Boolean.TRUE);

		return m;
	}
}
