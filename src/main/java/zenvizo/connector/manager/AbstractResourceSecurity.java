package zenvizo.connector.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Credentials of a connector, as its credentials.properties holds them: credential.&lt;n&gt;=Device
 * ServerIdentity Name EncryptedPassword Password, a missing part written as "-".
 */
public class AbstractResourceSecurity
{
	static final String FILE = "credentials.properties";

	Properties credentials = new Properties();

	/**
	 * Reads credentials.properties through the connector's class loader; null when there is none.
	 */
	public static AbstractResourceSecurity load(ClassLoader cl) throws IOException
	{
		InputStream in = cl == null ? null : cl.getResourceAsStream(FILE);

		if (in == null)
			return null;

		AbstractResourceSecurity rs = new AbstractResourceSecurity();

		try
		{
			rs.credentials.load(in);
		}
		finally
		{
			in.close();
		}

		return rs;
	}
}
