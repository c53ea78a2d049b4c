package zenvizo.connector.convert;

/**
 * EBCDIC code page IBM285 (United Kingdom) against ISO-8859-1.
 */
public class EbcdicIsoGB extends CharacterSet
{
	public EbcdicIsoGB()
	{
		super("IBM285");
	}
}
