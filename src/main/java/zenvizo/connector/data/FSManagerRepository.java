/*
 * Loads the stored message qualifiers from a directory into a map of MessageKey objects. The index
 * properties are read first, and their numbered entries are grouped per key in a TreeMap, sorted
 * by number. Then each key's files are deserialized in that order through readQualifier, and any
 * name and modification time the file lacks are filled in. A file that fails is passed to error
 * and skipped, so the remaining files still load. Because the outer loop walks a TreeMap, keys
 * come out sorted by key string.
 */
package zenvizo.connector.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.resource.spi.ResourceAllocationException;

/**
 * Repository in a directory: dataManager.properties lists the qualifiers as
 * &lt;key&gt;.&lt;n&gt;=&lt;file&gt; (n gives the recognition order), each file
 * &lt;directory&gt;/&lt;key&gt;/&lt;file&gt; holding one serialized qualifier. Optional
 * &lt;key&gt;.iterator and &lt;key&gt;.writer name the key's message iterator and writer classes.
 */
public class FSManagerRepository extends AbstractManagerRepository
{
	/**
	 * Resolved relative to directory.
	 */
	static final String INDEX = "dataManager.properties";

	String directory;

	public FSManagerRepository(String directory)
	{
		this.directory = directory;
	}

	public Map readMessageQualifier() throws ResourceAllocationException
	{
		// Emptied first, so the errors kept afterwards are those of this read only.
		errors.clear();

		Properties p = new Properties();
		File index = new File(directory, INDEX);

		try
		{
			InputStream in = new FileInputStream(index);

			try
			{
				p.load(in);
			}
			finally
			{
				// Closed in finally, so the stream is released even when load fails.
				in.close();
			}
		}
		catch (IOException x)
		{
			// A missing or unreadable index aborts the whole read, and no partial map is returned;
			// the message is the index path.
			ResourceAllocationException rx = new ResourceAllocationException(index.getPath());
			rx.setLinkedException(x);
			throw rx;
		}

		// key -> (order -> file)
		TreeMap entries = new TreeMap();
		Map keys = new LinkedHashMap();

		for (Enumeration en = p.propertyNames(); en.hasMoreElements();)
		{
			String pn = (String)en.nextElement();
			// lastIndexOf lets a key contain dots: "a.b.2" gives key "a.b" and order "2".
			int dot = pn.lastIndexOf('.');

			// Skips names with no dot or a leading dot.
			if (dot <= 0)
				continue;

			String key = pn.substring(0, dot);
			String rest = pn.substring(dot + 1);

			if (rest.equals("iterator") || rest.equals("writer"))
				continue;

			try
			{
				// Parsing to Integer sorts numerically, so ".2" comes before ".10"; "a.2" and
				// "a.02" both give 2, and one replaces the other.
				Integer n = Integer.valueOf(rest);
				TreeMap files = (TreeMap)entries.get(key);

				if (files == null)
				{
					files = new TreeMap();
					entries.put(key, files);
				}

				files.put(n, p.getProperty(pn).trim());
			}
			catch (NumberFormatException x)
			{
				debug("ignored entry " + pn);
			}
		}

		// Only keys with at least one numbered entry get a MessageKey; a key with only .iterator
		// is dropped.
		for (Iterator it = entries.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			MessageKey mk = new MessageKey(key);
			mk.iterator = p.getProperty(key + ".iterator");
			mk.writer = p.getProperty(key + ".writer");

			TreeMap files = (TreeMap)entries.get(key);

			for (Iterator fi = files.values().iterator(); fi.hasNext();)
			{
				String fn = (String)fi.next();
				File f = new File(new File(directory, key), fn);

				// "login" that does not exist falls back to "login.ser"; if neither exists,
				// readAllBytes throws and the file goes to error.
				if (!f.exists() && !fn.endsWith(".ser"))
					f = new File(new File(directory, key), fn + ".ser");

				try
				{
					MessageQualifier mq = readQualifier(Files.readAllBytes(f.toPath()));

					if (mq.getName() == null)
					{
						String n = f.getName();
						// "login.ser" yields the name "login".
						mq.setName(n.endsWith(".ser") ? n.substring(0, n.length() - 4) : n);
					}

					mq.setLastModified(f.lastModified());
					// A later file with the same name replaces the value but keeps the first
					// position.
					mk.qualifiers.put(mq.getName(), mq);
					debug("loaded " + key + "/" + mq.getName() + " from " + f);
				}
				catch (Exception x)
				{
					error(key, fn, x);
				}
			}

			keys.put(key, mk);
		}

		return keys;
	}
}
