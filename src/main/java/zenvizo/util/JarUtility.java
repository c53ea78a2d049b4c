package zenvizo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Builds, extracts and reads jar archives.
 */
public class JarUtility {

	/**
	 * Builds a jar of the given files (absolute path Strings). Entry names are the paths relative
	 * to baseDir, with '/' separators; a file outside baseDir is stored under its name only.
	 */
	public static void CreateJar(String jarPath, ArrayList files, String baseDir) throws IOException {
		String base = new File(baseDir).getAbsolutePath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		File jar = new File(jarPath);
		File parent = jar.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		try {
			for (int i = 0; i < files.size(); i++) {
				File f = new File((String) files.get(i));
				String path = f.getAbsolutePath();
				String name = path.startsWith(base) ? path.substring(base.length()) : f.getName();
				JarEntry entry = new JarEntry(name.replace(File.separatorChar, '/'));
				entry.setTime(f.lastModified());
				out.putNextEntry(entry);
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}

	/** Extracts every entry into destDir, replacing existing files. */
	public static ArrayList ExplodeJar(String jarPath, String destDir) throws IOException {
		return ExplodeJar(jarPath, destDir, true);
	}

	/**
	 * Extracts every entry into destDir. Without overwrite, a file that exists is left as it is.
	 * An entry whose name leads outside destDir stops the extraction with an IOException.
	 * @return the absolute paths of the files written
	 */
	public static ArrayList ExplodeJar(String jarPath, String destDir, boolean overwrite) throws IOException {
		ArrayList written = new ArrayList();
		File dest = new File(destDir).getCanonicalFile();
		String root = dest.getPath() + File.separator;
		JarFile jar = new JarFile(jarPath);
		try {
			Enumeration en = jar.entries();
			while (en.hasMoreElements()) {
				JarEntry entry = (JarEntry) en.nextElement();
				File f = new File(dest, entry.getName()).getCanonicalFile();
				if (!f.getPath().startsWith(root) && !f.equals(dest))
					throw new IOException(entry.getName() + " is outside of " + destDir);
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				if (f.exists() && !overwrite)
					continue;
				f.getParentFile().mkdirs();
				InputStream in = jar.getInputStream(entry);
				try {
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				if (entry.getTime() > 0)
					f.setLastModified(entry.getTime());
				written.add(f.getPath());
			}
		} finally {
			jar.close();
		}
		return written;
	}

	public static byte[] getContent(String jarPath, String entry) throws IOException {
		return getContent(new File(jarPath), entry);
	}

	/** @throws FileNotFoundException when the jar has no such entry */
	public static byte[] getContent(File jarFile, String entry) throws IOException {
		JarFile jar = new JarFile(jarFile);
		try {
			JarEntry e = jar.getJarEntry(entry);
			if (e == null)
				throw new FileNotFoundException(jarFile.getPath() + "!" + entry);
			return FileContent.getContent(jar.getInputStream(e));
		} finally {
			jar.close();
		}
	}
}
