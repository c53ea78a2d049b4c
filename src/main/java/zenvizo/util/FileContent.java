package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole files, streams and class-path resources into byte arrays.
 */
public class FileContent {

	public static byte[] getContent(String path) throws IOException {
		return getContent(new File(path));
	}

	public static byte[] getContent(File f) throws IOException {
		return getContent(new FileInputStream(f));
	}

	/**
	 * The first length bytes of the file in an array of that size; when the file is shorter, the
	 * end of the array stays zero.
	 */
	public static byte[] getContent(File f, int length) throws IOException {
		byte[] buff = new byte[length];
		InputStream in = new FileInputStream(f);
		try {
			int off = 0;
			int n;
			while (off < length && (n = in.read(buff, off, length - off)) > 0)
				off += n;
		} finally {
			in.close();
		}
		return buff;
	}

	/** Reads the stream to its end, then closes it. */
	public static byte[] getContent(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * The class-path resource dir/name, through cl or, when cl is null, through the loader of
	 * this class. A missing resource throws FileNotFoundException.
	 */
	public static byte[] getResourceContent(String dir, String name, ClassLoader cl) throws IOException {
		if (cl == null)
			cl = FileContent.class.getClassLoader();
		String path = (dir == null || dir.length() == 0) ? name : dir + "/" + name;
		InputStream in = cl.getResourceAsStream(path);
		if (in == null)
			throw new FileNotFoundException(path);
		return getContent(in);
	}
}
