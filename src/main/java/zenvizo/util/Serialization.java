/*
 * Converts objects to and from Java serialization form, either in memory or in files. Reading from
 * a byte array can resolve classes through a given class loader by way of a nested
 * ObjectInputStream subclass, while reading from a file always uses the default class resolution.
 */
package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Java serialization to and from byte arrays and files.
 */
public class Serialization {

	public static byte[] getByteBuffer(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		// Closing flushes the buffered block data into bos; toByteArray before this could miss
		// bytes.
		oos.close();
		return bos.toByteArray();
	}

	public static Object getBufferedObject(byte[] buff) throws IOException, ClassNotFoundException {
		return getBufferedObject(buff, null);
	}

	/**
	 * Classes are resolved through cl (an application loader) first, then as usual. A null cl
	 * resolves as usual.
	 */
	public static Object getBufferedObject(byte[] buff, ClassLoader cl) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new LoaderInputStream(new ByteArrayInputStream(buff), cl);
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static void writeObject(Object o, String fileName) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fileName));
		try {
			oos.writeObject(o);
		} finally {
			oos.close();
		}
	}

	/**
	 * The ObjectInputStream constructor reads the stream header and can throw, so the file stream
	 * is closed by hand here. Once construction succeeds, closing ois also closes fis.
	 */
	public static Object readObject(String fileName) throws IOException, ClassNotFoundException {
		FileInputStream fis = new FileInputStream(fileName);
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(fis);
		} catch (IOException e) {
			fis.close();
			throw e;
		}
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	static class LoaderInputStream extends ObjectInputStream {
		ClassLoader loader;

		LoaderInputStream(InputStream in, ClassLoader cl) throws IOException {
			super(in);
			loader = cl;
		}

		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (loader != null) {
				try {
					// Passing false skips static initializers while resolving. A class the loader
					// cannot find falls back to the default resolution below.
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException x) {
				}
			}
			return super.resolveClass(desc);
		}
	}
}
