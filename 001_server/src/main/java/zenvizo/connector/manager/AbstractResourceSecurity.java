package zenvizo.connector.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Credentials of a connector, read from its credentials.properties: credential.&lt;n&gt;=Device
 * ServerIdentity Name EncryptedPassword Password, a missing part written as "-".
 */
public class AbstractResourceSecurity
{
	static final String FILE = "credentials.properties";

	/** device to its five parts */
	Map credentials = new HashMap();

	/**
	 * Reads credentials.properties through the connector's class loader; null when there is none.
	 */
	public static AbstractResourceSecurity load(ClassLoader cl) throws IOException
	{
		InputStream in = cl == null ? null : cl.getResourceAsStream(FILE);

		if (in == null)
			return null;

		Properties p = new Properties();

		try
		{
			p.load(in);
		}
		finally
		{
			in.close();
		}

		AbstractResourceSecurity rs = new AbstractResourceSecurity();

		for (Enumeration en = p.propertyNames(); en.hasMoreElements();)
		{
			String n = (String)en.nextElement();

			if (!n.startsWith("credential."))
				continue;

			StringTokenizer st = new StringTokenizer(p.getProperty(n));
			String[] parts = new String[5];

			for (int i = 0; i < 5 && st.hasMoreTokens(); i++)
			{
				String t = st.nextToken();
				parts[i] = "-".equals(t) ? null : t;
			}

			if (parts[0] != null)
				rs.credentials.put(parts[0], parts);
		}

		return rs;
	}
}
