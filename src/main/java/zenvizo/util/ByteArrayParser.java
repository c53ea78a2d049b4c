package zenvizo.util;

import java.util.NoSuchElementException;

/**
 * Splits a byte array on a delimiter, by the rule of StringParser: empty tokens between adjacent
 * delimiters are returned, an empty array has no token. Each token is a new byte[].
 */
public class ByteArrayParser {

	byte[] msg;
	byte[] delim;
	int pos;

	/** The delimiter is taken as the bytes of the string in the platform encoding. */
	public ByteArrayParser(byte[] msg, String delim) {
		this.msg = msg;
		this.delim = (delim == null) ? new byte[0] : delim.getBytes();
		pos = (msg == null || msg.length == 0) ? -1 : 0;
	}

	public boolean hasMoreTokens() {
		return pos >= 0;
	}

	public Object nextToken() {
		if (pos < 0)
			throw new NoSuchElementException();
		int end = indexOfDelim(pos);
		byte[] token;
		if (end < 0) {
			token = new byte[msg.length - pos];
			System.arraycopy(msg, pos, token, 0, token.length);
			pos = -1;
		} else {
			token = new byte[end - pos];
			System.arraycopy(msg, pos, token, 0, token.length);
			pos = end + delim.length;
		}
		return token;
	}

	private int indexOfDelim(int from) {
		if (delim.length == 0)
			return -1;
		for (int i = from; i <= msg.length - delim.length; i++) {
			int j = 0;
			while (j < delim.length && msg[i + j] == delim[j])
				j++;
			if (j == delim.length)
				return i;
		}
		return -1;
	}
}
