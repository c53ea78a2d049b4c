package zenvizo.convert;

/**
 * Byte array to hexadecimal text, two upper-case digits per byte, high nibble first.
 */
public class BinaryHex {

    static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Bytes in array order: {0x01, 0xAB} gives "01AB".
     *
     * @return the hexadecimal text, as a String.
     */
    public static Object convert(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            append(sb, b[i]);
        }
        return sb.toString();
    }

    /**
     * Bytes in reverse order, last byte first: {0x01, 0xAB} gives "AB01". The length is the same
     * as for convert, two characters per byte.
     *
     * @return the hexadecimal text, as a String.
     */
    public static Object convertReverse(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = b.length - 1; i >= 0; i--) {
            append(sb, b[i]);
        }
        return sb.toString();
    }

    private static void append(StringBuffer sb, byte v) {
        sb.append(DIGITS[(v >> 4) & 0x0f]);
        sb.append(DIGITS[v & 0x0f]);
    }
}
