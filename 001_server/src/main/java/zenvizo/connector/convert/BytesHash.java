package zenvizo.connector.convert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Converts bytes to the MD5 digest of them, as 32 lower-case hex digits.
 */
public class BytesHash
{
	/**
	 * @param bytes a byte[]
	 * @param options not used
	 */
	public Object convert(Object bytes, Object options)
	{
		MessageDigest md;

		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException x)
		{
			throw new IllegalStateException(x.toString());
		}

		byte[] d = md.digest((byte[])bytes);
		StringBuffer sb = new StringBuffer(d.length * 2);

		for (int i = 0; i < d.length; i++)
		{
			String h = Integer.toString(d[i] & 0xFF, 16);

			if (h.length() == 1)
				sb.append('0');

			sb.append(h);
		}

		return sb.toString();
	}
}
