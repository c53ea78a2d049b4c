package zenvizo.connector.convert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zenvizo.util.UniqueId;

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

		return UniqueId.toHexString(md.digest((byte[])bytes));
	}
}
