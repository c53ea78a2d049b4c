package zenvizo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

/**
 * File and directory operations, and objects saved to and read from XML files.
 * <p>
 * Copies follow the rule of "cp -r": when the destination is an existing directory, the source
 * is copied into it under its own name; otherwise the destination becomes the copy. Missing
 * parent directories are created.
 */
public class FileUtility {

	/** Copies, overwriting an existing destination file. */
	public static void CopyFile(File src, File dest) throws IOException {
		CopyFile(src, dest, true);
	}

	public static void CopyFile(String src, String dest) throws IOException {
		CopyFile(new File(src), new File(dest), true);
	}

	/**
	 * @throws FileExistsException when the destination file exists and overwrite is false
	 */
	public static void CopyFile(File src, File dest, boolean overwrite) throws IOException {
		if (!src.isFile())
			throw new FileNotFoundException(src.getPath());
		if (dest.isDirectory())
			dest = new File(dest, src.getName());
		if (dest.exists() && !overwrite)
			throw new FileExistsException(dest.getPath());
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		dest.setLastModified(src.lastModified());
	}

	/**
	 * Copies a directory. Without recursive, only the files directly in src are copied.
	 * @throws FileExistsException when a file to copy exists and overwrite is false
	 */
	public static void CopyDir(File src, File dest, boolean overwrite, boolean recursive) throws IOException {
		if (!src.isDirectory())
			throw new FileNotFoundException(src.getPath());
		if (dest.isDirectory())
			dest = new File(dest, src.getName());
		copyContent(src, dest, overwrite, recursive);
	}

	private static void copyContent(File src, File dest, boolean overwrite, boolean recursive) throws IOException {
		if (!dest.exists() && !dest.mkdirs())
			throw new IOException("cannot create " + dest.getPath());
		File[] content = src.listFiles();
		for (int i = 0; content != null && i < content.length; i++) {
			File d = new File(dest, content[i].getName());
			if (content[i].isDirectory()) {
				if (recursive && !Files.isSymbolicLink(content[i].toPath()))
					copyContent(content[i], d, overwrite, recursive);
			} else {
				CopyFile(content[i], d, overwrite);
			}
		}
	}

	/** Removes a directory and everything in it; a missing one is ignored. */
	public static void RemoveDirectory(File dir) {
		try {
			RemoveDirectory(dir, true);
		} catch (IOException x) {
		}
	}

	public static void RemoveDirectory(String dir) throws IOException {
		RemoveDirectory(new File(dir), true);
	}

	/**
	 * Removes a directory (or a file): its content goes first, without following links to
	 * directories, whatever recursive says (the JWT connection bean removes an application folder
	 * with false).
	 * @throws IOException when something could not be removed
	 */
	public static void RemoveDirectory(File dir, boolean recursive) throws IOException {
		if (!dir.exists() && !Files.isSymbolicLink(dir.toPath()))
			return;
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] content = dir.listFiles();
			for (int i = 0; content != null && i < content.length; i++)
				RemoveDirectory(content[i], true);
		}
		if (!dir.delete())
			throw new IOException("cannot remove " + dir.getPath());
	}

	/** @throws IOException when the file could not be deleted */
	public static void DeleteFile(String path) throws IOException {
		File f = new File(path);
		if (!f.delete())
			throw new IOException("cannot delete " + path);
	}

	public static void WriteFile(File f, byte[] content) throws IOException {
		Files.write(f.toPath(), content);
	}

	/** Saves the object in the XML form of this server, replacing the file. */
	public static void WriteToXml(File f, Object o) throws IOException {
		WriteToXml(f, o, true);
	}

	/**
	 * Saves the object in the XML form of this server, where class comments let a subclass be
	 * read back as itself.
	 * @throws FileExistsException when the file exists and overwrite is false
	 */
	public static void WriteToXml(File f, Object o, boolean overwrite) throws IOException {
		write(f, ToXml(o), overwrite);
	}

	/**
	 * Saves a descriptor in the standard form of its file (application.xml, ra.xml), with the
	 * elements only.
	 * @throws FileExistsException when the file exists and overwrite is false
	 */
	public static void WriteToStdXml(File f, Object o, boolean overwrite) throws IOException {
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		write(f, (String) conv.convert(o), overwrite);
	}

	/**
	 * Reads an object whose class follows from the root element, looked up in the packages of the
	 * descriptors and runtime configurations (principals.xml gives Principals).
	 */
	public static Object ReadFromXml(File f) throws IOException {
		XMLJava conv = new XMLJava();
		conv.setFormat("map.method=ejb-method");
		conv.setFormat("package.1=zenvizo.server.deploy");
		conv.setFormat("package.2=zenvizo.server.deploy.runtime");
		return conv.convert(FileContent.getContent(f), null);
	}

	public static String ToXml(Object o) throws IOException {
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		return (String) conv.convert(o);
	}

	/** Fills target from the XML text and returns it. */
	public static Object FromXml(String xml, Object target) throws IOException {
		return new XMLJava().convert(xml, target);
	}

	/** Written in the default character set, the one the XML declaration names. */
	private static void write(File f, String content, boolean overwrite) throws IOException {
		if (f.exists() && !overwrite)
			throw new FileExistsException(f.getPath());
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		Files.write(f.toPath(), content.getBytes());
	}
}
