package zenvizo.connector.convert;

import java.io.UnsupportedEncodingException;

/**
 * Conversion between ISO-8859-1 bytes and an external (EBCDIC) character set, one byte for one
 * byte. A subclass names its code page; the two tables are built from it and are exact inverses,
 * so a round trip gives back every byte.
 */
public abstract class CharacterSet
{
	private byte[] toExt;
	private byte[] fromExt;

	/**
	 * @param encoding name of the external code page, e.g. "IBM297"
	 */
	protected CharacterSet(String encoding)
	{
		byte[] iso = new byte[256];

		for (int i = 0; i < 256; i++)
			iso[i] = (byte)i;

		try
		{
			toExt = new String(iso, "ISO-8859-1").getBytes(encoding);
		}
		catch (UnsupportedEncodingException x)
		{
			throw new IllegalArgumentException(encoding);
		}

		// The EBCDIC pages give line feed 0x25 and next line 0x15; the JDK writes both as 0x15.
		toExt[0x0A] = 0x25;
		toExt[0x85] = 0x15;

		fromExt = new byte[256];

		for (int i = 0; i < 256; i++)
			fromExt[toExt[i] & 0xFF] = (byte)i;
	}

	/**
	 * One ISO-8859-1 byte to the external character set.
	 */
	public byte toExternal(byte b)
	{
		return toExt[b & 0xFF];
	}

	/**
	 * External bytes to text.
	 */
	public String fromExternal(byte[] b, int off, int len) throws UnsupportedEncodingException
	{
		byte[] iso = new byte[len];

		for (int i = 0; i < len; i++)
			iso[i] = fromExt[b[off + i] & 0xFF];

		return new String(iso, "ISO-8859-1");
	}
}
