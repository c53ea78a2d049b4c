package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip compression of single files.
 */
public class ZipUtility {

	/**
	 * Writes src compressed into gz.
	 * @throws IOException also when gz is src itself, which would be emptied before it is read
	 */
	public static void Gzip(File src, File gz) throws IOException {
		checkDistinct(src, gz);
		try (InputStream in = new FileInputStream(src);
				OutputStream fileOut = new FileOutputStream(gz);
				OutputStream out = new GZIPOutputStream(fileOut)) {
			copy(in, out);
		}
	}

	/**
	 * Writes gz uncompressed into dest.
	 * @throws IOException also when dest is gz itself
	 */
	public static void Gunzip(File gz, File dest) throws IOException {
		checkDistinct(gz, dest);
		try (InputStream fileIn = new FileInputStream(gz);
				InputStream in = new GZIPInputStream(fileIn)) {
			copy(in, new FileOutputStream(dest));
		}
	}

	private static void checkDistinct(File in, File out) throws IOException {
		if (in.getCanonicalFile().equals(out.getCanonicalFile()))
			throw new IOException("source and target are the same file: " + in.getPath());
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				in.transferTo(out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
