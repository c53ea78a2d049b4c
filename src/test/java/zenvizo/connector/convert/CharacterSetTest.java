package zenvizo.connector.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * EBCDIC conversion as the LU6.2 conversation does it: the character set class is loaded by the
 * name it maps from the charset (IBM297 to EbcdicIsoFR...), bytes go out one by one through
 * toExternal and come back through fromExternal.
 */
public class CharacterSetTest {

    static CharacterSet load(String name) throws Exception {
        return (CharacterSet) Class.forName(name).newInstance();
    }

    static byte[] toEbcdic(CharacterSet cs, String text) throws Exception {
        byte[] iso = text.getBytes("ISO-8859-1");
        byte[] out = new byte[iso.length];
        for (int i = 0; i < iso.length; i++) {
            out[i] = cs.toExternal(iso[i]);
        }
        return out;
    }

    @Test
    public void lineFeedIsTheEbcdicLineFeed() throws Exception {
        // the EBCDIC line feed 0x25, where the JDK's page gives 0x15 (next line)
        CharacterSet cs = load("zenvizo.connector.convert.EbcdicIsoFR");
        assertEquals((byte) 0x25, toEbcdic(cs, "\n")[0]);
        assertEquals("\n", cs.fromExternal(new byte[] {0x25}, 0, 1));
    }

    @Test
    public void everyByteComesBackInEachPage() throws Exception {
        String[] pages = {"EbcdicIsoFR", "EbcdicIsoGB", "EbcdicIsoUS"};
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        String text = new String(all, "ISO-8859-1");
        for (int p = 0; p < pages.length; p++) {
            CharacterSet cs = load("zenvizo.connector.convert." + pages[p]);
            byte[] ebcdic = toEbcdic(cs, text);
            assertEquals(pages[p], text, cs.fromExternal(ebcdic, 0, ebcdic.length));
        }
    }

    @Test
    public void pagesDifferWhereTheirCountriesDo() throws Exception {
        // the national characters: '@' and the pound sign move between the three pages
        assertEquals((byte) 0x7C, toEbcdic(load("zenvizo.connector.convert.EbcdicIsoUS"), "@")[0]);
        assertEquals((byte) 0x44, toEbcdic(load("zenvizo.connector.convert.EbcdicIsoFR"), "@")[0]);
        assertEquals((byte) 0xB1, toEbcdic(load("zenvizo.connector.convert.EbcdicIsoUS"), "\u00a3")[0]);
        assertEquals((byte) 0x7B, toEbcdic(load("zenvizo.connector.convert.EbcdicIsoFR"), "\u00a3")[0]);
        assertEquals((byte) 0x5B, toEbcdic(load("zenvizo.connector.convert.EbcdicIsoGB"), "\u00a3")[0]);
    }
}
