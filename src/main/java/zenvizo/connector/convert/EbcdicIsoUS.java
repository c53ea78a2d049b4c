package zenvizo.connector.convert;

/**
 * EBCDIC code page IBM037 (US) against ISO-8859-1.
 */
public class EbcdicIsoUS extends CharacterSet
{
	public EbcdicIsoUS()
	{
		super("IBM037");
	}
}
