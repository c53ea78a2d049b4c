package zenvizo.util;

import java.security.SecureRandom;

/**
 * Identifiers unique across servers and restarts: 8 bytes of the current time in milliseconds
 * followed by 8 random bytes.
 */
public class UniqueId {

	static final SecureRandom random = new SecureRandom();

	public static byte[] createId() {
		byte[] id = new byte[16];
		long t = System.currentTimeMillis();
		for (int i = 7; i >= 0; i--) {
			id[i] = (byte) t;
			t >>>= 8;
		}
		byte[] r = new byte[8];
		random.nextBytes(r);
		System.arraycopy(r, 0, id, 8, 8);
		return id;
	}

	/** Two lower-case hex digits per byte, in order. */
	public static String toHexString(byte[] id) {
		StringBuilder sb = new StringBuilder(id.length * 2);
		for (int i = 0; i < id.length; i++) {
			sb.append(Character.forDigit((id[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(id[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
