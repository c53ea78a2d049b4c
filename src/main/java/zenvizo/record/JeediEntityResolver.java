package zenvizo.record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver of the DOM records: each external entity (DTD...) is read once and kept, so
 * that parsing records does not read it again. reset empties the cache.
 */
public class JeediEntityResolver implements EntityResolver
{
	static Map cache = new HashMap();

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{
		if (systemId == null)
			return null;

		byte[] content;

		synchronized (cache)
		{
			content = (byte[])cache.get(systemId);
		}

		if (content == null)
		{
			InputStream in = new URL(systemId).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int len;

			try
			{
				while ((len = in.read(buff)) > 0)
					out.write(buff, 0, len);
			}
			finally
			{
				in.close();
			}

			content = out.toByteArray();

			synchronized (cache)
			{
				cache.put(systemId, content);
			}
		}

		InputSource is = new InputSource(new ByteArrayInputStream(content));
		is.setPublicId(publicId);
		is.setSystemId(systemId);
		return is;
	}

	public static void reset()
	{
		synchronized (cache)
		{
			cache.clear();
		}
	}
}
