/*
 * Tests the file helpers of FileUtility, JarUtility and ZipUtility against trees built in a
 * temporary folder. write creates a file together with its parent folders, and read asserts that a
 * file exists before returning its text. Each test builds its inputs with these, runs a helper and
 * checks the files that result.
 */
package zenvizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A copy into an existing directory lands under the source name; without overwrite an existing
	 * target is refused; a directory copied into an existing one keeps its own name.
	 */
	@Test
	public void copiesFollowCpRules() throws Exception {
		File src = write(new File(tmp.getRoot(), "app/com/x/A.class"), "A");
		File lib = tmp.newFolder("lib");
		// lib exists as a directory, so the copy lands at lib/A.class.
		FileUtility.CopyFile(src, lib);
		assertEquals("A", read(new File(lib, "A.class")));
		try {
			// The false argument forbids overwriting, and A.class is already there from the copy
			// above, so FileExistsException is expected.
			FileUtility.CopyFile(src, new File(lib, "A.class"), false);
			fail("existing target overwritten");
		} catch (FileExistsException expected) {
		}
		File classes = tmp.newFolder("classes");
		// Copying app/com into the existing folder classes gives classes/com/x/A.class: the source
		// folder keeps its own name below the target.
		FileUtility.CopyDir(new File(tmp.getRoot(), "app/com"), classes, true, true);
		assertEquals("A", read(new File(classes, "com/x/A.class")));
		// RemoveDirectory removes the folder itself, not only its contents.
		FileUtility.RemoveDirectory(classes);
		assertFalse(classes.exists());
	}

	/** A jar built with names relative to its base explodes back to the same tree. */
	@Test
	public void jarRoundTrip() throws Exception {
		File base = tmp.newFolder("ra");
		ArrayList files = new ArrayList();
		files.add(write(new File(base, "META-INF/ra.xml"), "<connector/>").getAbsolutePath());
		files.add(write(new File(base, "x/Y.class"), "Y").getAbsolutePath());
		File jar = new File(tmp.getRoot(), "ra.rar");
		// The base path with a trailing separator is cut from each absolute path, so the entries
		// are META-INF/ra.xml and x/Y.class.
		JarUtility.CreateJar(jar.getPath(), files, base.getPath() + File.separator);
		assertArrayEquals("<connector/>".getBytes(), JarUtility.getContent(jar, "META-INF/ra.xml"));
		File out = new File(tmp.getRoot(), "out");
		// ExplodeJar returns the extracted files, two here, and out is read from afterwards though
		// it did not exist before the call.
		assertEquals(2, JarUtility.ExplodeJar(jar.getPath(), out.getPath(), false).size());
		assertEquals("Y", read(new File(out, "x/Y.class")));
	}

	/** An archive entry leading outside the target directory is refused. */
	@Test
	public void explodeRefusesEntryOutsideTarget() throws Exception {
		File jar = new File(tmp.getRoot(), "evil.jar");
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(jar));
		// An entry name starting with ../ resolves to the parent of the target folder, which is
		// the temporary root.
		zo.putNextEntry(new ZipEntry("../escaped.txt"));
		zo.write('x');
		zo.close();
		try {
			JarUtility.ExplodeJar(jar.getPath(), tmp.newFolder("target").getPath());
			fail("entry outside target extracted");
		} catch (IOException expected) {
		}
		// The refusal has to come before anything is written: no escaped.txt may appear next to
		// target.
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	/** gzip round trip; compressing a file onto itself is refused and leaves it intact. */
	@Test
	public void gzipRoundTripAndSameFile() throws Exception {
		File f = write(new File(tmp.getRoot(), "process.sql"), "insert into T values(1);");
		File gz = new File(tmp.getRoot(), "process.sql.gz");
		ZipUtility.Gzip(f, gz);
		File back = new File(tmp.getRoot(), "back.sql");
		ZipUtility.Gunzip(gz, back);
		assertEquals("insert into T values(1);", read(back));
		try {
			// A separate File object for the same path as f; Gzip is expected to detect that
			// source and target are one file and throw IOException.
			ZipUtility.Gzip(f, new File(f.getParentFile(), f.getName() + ""));
			fail("file compressed onto itself");
		} catch (IOException expected) {
		}
		// f still holds its text, so the refused call did not truncate it.
		assertEquals("insert into T values(1);", read(f));
	}

	private static File write(File f, String s) throws IOException {
		// Parent folders are created first, so nested paths such as app/com/x/A.class can be
		// written directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes());
		return f;
	}

	private static String read(File f) throws IOException {
		// Fails, with the path as message, when the file is missing or is a folder.
		assertTrue(f.getPath(), f.isFile());
		return new String(Files.readAllBytes(f.toPath()));
	}
}
