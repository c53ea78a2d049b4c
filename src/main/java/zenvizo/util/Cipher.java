package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of passwords kept in configuration files. The AES key is the SHA-256 digest of the
 * key text; the cipher text is AES/GCM with a 12-byte IV taken from the HMAC-SHA256 of the text
 * under that key, written as Base64 of IV plus encrypted bytes, so it can be stored as XML text.
 * The same key and text always give the same cipher text: logins compare User.encrypt of the
 * given password with the stored one.
 */
public class Cipher {

	static final int IV_LENGTH = 12;
	static final int TAG_BITS = 128;

	/** null gives null. */
	public static String crypt(String key, String text) {
		if (text == null)
			return null;
		try {
			SecretKeySpec k = secretKey(key);
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
			mac.init(k);
			byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, iv));
			byte[] enc = c.doFinal(plain);
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException x) {
			throw new IllegalStateException(x.toString(), x);
		}
	}

	/**
	 * null gives null.
	 * @throws UnsupportedOperationException when text is not a cipher text of this class made
	 * with this key (a plain value, another key)
	 */
	public static String decrypt(String key, String text) {
		if (text == null)
			return null;
		byte[] in;
		try {
			in = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException x) {
			throw new UnsupportedOperationException("not encrypted");
		}
		if (in.length < IV_LENGTH + TAG_BITS / 8)
			throw new UnsupportedOperationException("not encrypted");
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			byte[] dec = c.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(dec, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException x) {
			throw new UnsupportedOperationException("not encrypted with this key");
		}
	}

	private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(
			(key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		SecretKeySpec k = new SecretKeySpec(d, "AES");
		Arrays.fill(d, (byte) 0);
		return k;
	}
}
