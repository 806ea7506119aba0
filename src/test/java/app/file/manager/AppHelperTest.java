/*
 * Exercises AppHelper's static helpers under Robolectric against real files in the application's
 * cache directory. It covers size formatting, the shell find arguments checked against the Java
 * search, string-list preferences, recursive folder copy and delete, and zipping with and without
 * a password through ArchiveUtils. The helpers write, read, tmp and rel build fixtures and turn
 * result paths into sorted relative lists, so shell output and Java results compare directly. The
 * file tests each work in their own cache subfolder.
 */
package app.file.manager;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ibnn.file.manager.archive.ArchiveUtils;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * Missing parent folders are created first, so a nested path such as "deep/er/low.txt" can be
	 * written in one call; the content is stored as UTF-8.
	 */
	private File write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * mkdirs on a folder that already exists does nothing, so a repeated name reuses the folder
	 * and whatever it already holds.
	 */
	private File tmp(String name) {
		File f = new File(c.getCacheDir(), name);
		f.mkdirs();
		return f;
	}

	// relative paths found under root, sorted
	private static List<String> rel(File root, List<String> paths) {
		List<String> names = new ArrayList<String>();
		for (String p : paths)
			names.add(p.substring(root.getPath().length() + 1));
		Collections.sort(names);
		return names;
	}

	@Test
	public void formatsSizesInTheNextUnitFrom1024() {
		assertEquals("0 B", AppHelper.formatSizeWithPattern(0, "#,##0.#"));
		assertEquals("1,023 B", AppHelper.formatSizeWithPattern(1023, "#,##0.#"));
		assertEquals("1 KB", AppHelper.formatSizeWithPattern(1024, "#,##0.#"));
		// 3L << 19 is 1,572,864 bytes, which is 1.5 times 1024², so the result is 1.5 MB; 9L << 28
		// is 2.25 times 1024³, so it is 2.25 GB.
		assertEquals("1.5 MB", AppHelper.formatSizeWithPattern(3L << 19, "#,##0.#"));
		assertEquals("2.25 GB", AppHelper.formatSizeWithPattern(9L << 28, "#,##0.##"));
		// 1L << 51 is 2048 times 1024⁴, so TB is the largest unit and bigger sizes only make the
		// number grow.
		assertEquals("2,048 TB", AppHelper.formatSizeWithPattern(1L << 51, "#,##0.#"));
	}

	@Test
	public void findArgumentsAndJavaSearchFindTheSameFiles() throws Exception {
		File root = tmp("tree");
		// The name with quotes, $HOME and spaces checks that the built find arguments reach the
		// shell without being expanded or split.
		for (String p : new String[] { "a.JPG", "b.png", "notes.txt", "sub/c.jpg", "sub/my \"best\" $HOME photo.jpg", "sub/photo.txt" })
			write(root, p, "x");
		// The test depends on detection succeeding and on the find binary path being stored under
		// "findpath", which the next line reads.
		assertTrue(AppHelper.detectFindCommand(c));
		String find = AppHelper.getStringPreference(c, "findpath", null) + " " + root.getPath() + " ";
		ArrayList<String> exts = AppHelper.getMediaExtensions("jpg, PNG", c);

		// a.JPG counts as a match, so extension matching ignores case; the two .txt files are left
		// out.
		List<String> media = Arrays.asList("a.JPG", "b.png", "sub/c.jpg", "sub/my \"best\" $HOME photo.jpg");
		assertEquals(media, rel(root, ShellUtils.runCommand(new String[] { "sh", "-c", find + AppHelper.buildFindExtensionArgs("jpg, PNG") })));
		assertEquals(media, rel(root, AppHelper.findFilesByExtensions(root, exts, new ArrayList<String>())));

		List<String> photos = Arrays.asList("sub/my \"best\" $HOME photo.jpg");
		// "$HOME PHO?O" matches the middle of "my \"best\" $HOME photo.jpg": the match ignores
		// case, ? stands for one character, and $HOME is taken literally; true lets the search
		// descend into sub.
		assertEquals(photos, rel(root, ShellUtils.runCommand(new String[] { "sh", "-c", find + AppHelper.buildFindArgs("$HOME PHO?O", "jpg,png", true) })));
		assertEquals(photos, rel(root, AppHelper.findFilesByName("$HOME PHO?O", root, exts, new ArrayList<String>(), true)));

		List<String> top = Arrays.asList("a.JPG", "b.png", "notes.txt");
		// With false only top-level files come back; "*" for both name and extensions, or a null
		// extension list in the Java search, accepts any file.
		assertEquals(top, rel(root, ShellUtils.runCommand(new String[] { "sh", "-c", find + AppHelper.buildFindArgs("*", "*", false) })));
		assertEquals(top, rel(root, AppHelper.findFilesByName("*", root, null, new ArrayList<String>(), false)));
	}

	@Test
	public void savedStringListLoadsBackAndMissingListIsNull() {
		// The entry containing "||" has to come back as a single entry.
		AppHelper.saveStringList(Arrays.asList("/a/b.txt", "x||y"), c, "paths");
		assertEquals(Arrays.asList("/a/b.txt", "x||y"), AppHelper.loadStringList(c, "paths"));
		// A key that was never saved gives null, not an empty list.
		assertNull(AppHelper.loadStringList(c, "never_saved"));
	}

	@Test
	public void copiesAFolderTreeButNotIntoItselfAndDeletesIt() throws Exception {
		File src = tmp("src");
		write(src, "top.txt", "one");
		write(src, "deep/er/low.txt", "two");
		File dest = tmp("dest");
		// The source folder itself is copied into dest, giving dest/src/....
		assertTrue(AppHelper.copyFolder(src, dest, c));
		assertEquals("one", read(new File(dest, "src/top.txt")));
		assertEquals("two", read(new File(dest, "src/deep/er/low.txt")));
		// Copying a folder into one of its own subfolders returns false and creates nothing there.
		assertFalse(AppHelper.copyFolder(src, new File(src, "deep"), c));
		assertFalse(new File(src, "deep/src").exists());

		assertTrue(AppHelper.deleteRecursively(src, c));
		assertFalse(src.exists());
	}

	@Test
	public void zipsWithAndWithoutPasswordAndRefusesAWrongOne() throws Exception {
		File dir = tmp("zip");
		File folder = new File(dir, "folder");
		write(folder, "in/a.txt", "alpha");
		File single = write(dir, "b.txt", "beta");
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(folder.getPath(), single.getPath()));
		// Both inputs sit in dir, and the archive is created there under the given name; its
		// absolute path is returned.
		String zip = AppHelper.zipFiles(c, "out.zip", paths);
		assertEquals(new File(dir, "out.zip").getAbsolutePath(), zip);
		// A second call with the same name returns null instead of overwriting the existing
		// archive.
		assertNull(AppHelper.zipFiles(c, "out.zip", paths));
		assertTrue(ArchiveUtils.isValidZip(zip));
		assertFalse(AppHelper.isZipEncrypted(c, new File(zip)));
		ArchiveUtils.extract(zip, dir + "/plain");
		// A folder input keeps its own name as the top-level entry, and a single file sits at the
		// archive root.
		assertEquals("alpha", read(new File(dir, "plain/folder/in/a.txt")));
		assertEquals("beta", read(new File(dir, "plain/b.txt")));

		assertTrue(ArchiveUtils.addPassword(zip, "secret"));
		assertTrue(AppHelper.isZipEncrypted(c, new File(zip)));
		// The test expects 5 for a wrong password with nothing extracted, and 0 for the right one.
		assertEquals(5, ArchiveUtils.extractWithPassword(zip, dir + "/wrong", "guess"));
		assertFalse(new File(dir, "wrong/b.txt").exists());
		assertEquals(0, ArchiveUtils.extractWithPassword(zip, dir + "/right", "secret"));
		assertEquals("alpha", read(new File(dir, "right/folder/in/a.txt")));
		assertEquals("beta", read(new File(dir, "right/b.txt")));
	}
}
