package zenvizo.connector.convert;

/**
 * EBCDIC code page IBM297 (French) against ISO-8859-1.
 */
public class EbcdicIsoFR extends CharacterSet
{
	public EbcdicIsoFR()
	{
		super("IBM297");
	}
}
