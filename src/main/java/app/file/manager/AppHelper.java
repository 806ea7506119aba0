/*
 * Static helpers shared by the file manager's screens: preferences and string lists kept in
 * app-private storage, size formatting, search arguments for a shell find command and for a Drive
 * query, and local folder walks and sizes. It also copies and deletes files, falling back to a
 * media-provider writer or to persisted document-tree grants where plain file access fails,
 * creates zips, and builds dialogs and view intents. Most methods catch their own exceptions and
 * report failure as false or null, so callers must check return values. A selection meant for a
 * cloud copy is saved as the list "sd_card_files" and then handed to PickFolder.
 */
package app.file.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.ads.AdRequest;

import ibnn.file.manager.managefiles.DocsListDetailActivity;
import ibnn.file.manager.managefiles.ImagesListDetailActivity;
import ibnn.file.manager.managefiles.ManagerSdCardActivity;
import ibnn.file.manager.managefiles.MusicListDetailActivity;
import ibnn.file.manager.managefiles.PickFolder;
import ibnn.file.manager.managefiles.SearchResultActivity;
import ibnn.file.manager.managefiles.StorageAnalysisActivity;
import ibnn.file.manager.managefiles.VideoListDetailActivity;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Lint's NewApi check is silenced for the whole class, so calls above the minimum API level
 * (getExternalFilesDirs, persisted Uri permissions, document trees) are not flagged; only
 * getStorageVolumes and copyFolder test Build.VERSION themselves.
 */
@SuppressLint("NewApi")
public final class AppHelper {

	/**
	 * Every getter and setter uses the default shared preferences of the context's package, so
	 * keys such as "findpath" or "dropbox_access_token" are shared by all screens and services.
	 */
	private static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static boolean getBooleanPreference(Context c, String key, boolean def) {
		return prefs(c).getBoolean(key, def);
	}

	public static int getIntPreference(Context c, String key, int def) {
		return prefs(c).getInt(key, def);
	}

	public static String getStringPreference(Context c, String key, String def) {
		return prefs(c).getString(key, def);
	}

	public static void setBooleanPreference(Context c, String key, boolean v) {
		// commit writes synchronously before returning, so a value set here is immediately visible
		// to other components, at the cost of a disk write on the calling thread.
		prefs(c).edit().putBoolean(key, v).commit();
	}

	public static void setIntPreference(Context c, String key, int v) {
		prefs(c).edit().putInt(key, v).commit();
	}

	public static void setStringPreference(Context c, String key, String v) {
		prefs(c).edit().putString(key, v).commit();
	}

	/**
	 * Writes a copy of the list as an ArrayList into a file called name under the private "store"
	 * directory, which getDir creates if needed. The copy makes any List implementation come back
	 * as the ArrayList that loadStringList casts to. Any I/O failure gives false instead of an
	 * exception.
	 */
	public static boolean saveStringList(List<String> list, Context c, String name) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(c.getDir("store", Context.MODE_PRIVATE), name)));
			try {
				out.writeObject(new ArrayList<String>(list));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<String> loadStringList(Context c, String name) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(c.getDir("store", Context.MODE_PRIVATE), name)));
			try {
				return (ArrayList<String>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null, empty, non-numeric or out-of-int-range text all give def, e.g. parseInt("12a", 5)
	 * returns 5 and parseInt("3000000000", 0) returns 0.
	 */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Any parse failure, including a null string, gives def; Float.parseFloat ignores surrounding
	 * whitespace and accepts forms such as "1e3".
	 */
	public static float parseFloat(String s, float def) {
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			return def;
		}
	}

	public static String formatSize(long bytes) {
		return formatSizeWithPattern(bytes, "#,##0.#");
	}

	/**
	 * Divides by 1024 until the value is under 1024 or the largest unit is reached, then formats
	 * it with the DecimalFormat pattern in the default locale. Example with "#,##0.#": 1536 → 1.5
	 * → "1.5 KB"; 5 → "5 B"; 2048 TB stays in TB as "2,048 TB". Negative sizes never enter the
	 * loop and print in B.
	 */
	public static String formatSizeWithPattern(long bytes, String pattern) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = 0;
		double size = bytes;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat(pattern).format(size) + " " + units[unit];
	}

	// "jpg, PNG" -> [".jpg", ".png"]
	public static ArrayList<String> getMediaExtensions(String csv, Context c) {
		ArrayList<String> extensions = new ArrayList<String>();
		for (String ext : csv.split(",")) {
			ext = ext.trim().toLowerCase();
			if (ext.length() > 0)
				extensions.add("." + ext);
		}
		return extensions;
	}

	/**
	 * Wraps s in double quotes and backslash-escapes the four characters a shell still interprets
	 * inside them, so a name reaches find as one literal argument: a$b becomes "a\$b". Backslashes
	 * are escaped first so the backslashes added by the later replacements are not doubled.
	 */
	private static String shellQuote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`") + "\"";
	}

	// find arguments matching files with any of the extensions
	public static String buildFindExtensionArgs(String typesCsv) {
		String args = "";
		for (String ext : getMediaExtensions(typesCsv, null))
			args += (args.length() == 0 ? " \\( " : " -o ") + "-iname " + shellQuote("*" + ext);
		return "-type f" + (args.length() == 0 ? "" : args + " \\)");
	}

	// find arguments for a name search ("*" = any name), filtered by extensions unless the filter is "*"
	public static String buildFindArgs(String namePattern, String typesCsvOrStar, boolean includeSubfolders) {
		// -maxdepth has to precede the other tests; with it, only direct children of the start
		// folder are matched.
		String args = includeSubfolders ? "" : "-maxdepth 1 ";
		// Only the exact string "*" skips the extension filter; a CSV that merely contains * goes
		// through buildFindExtensionArgs.
		args += typesCsvOrStar.contentEquals("*") ? "-type f" : buildFindExtensionArgs(typesCsvOrStar);
		// The name is wrapped in * so it matches anywhere in the file name, and * or ? typed by
		// the user still act as find wildcards because the double quotes leave them to find.
		// Example ("cat", "*", false) → -maxdepth 1 -type f -iname "*cat*".
		return args + " -iname " + shellQuote("*" + namePattern + "*");
	}

	// Drive v3 q for a name search, filtered by the extensions ("" = all types)
	public static String buildDriveQuery(String query, String typesCsv, boolean includeSubfolders) {
		String q = "trashed=false";
		if (query.length() > 0)
			q += " and name contains '" + query.replace("\\", "\\\\").replace("'", "\\'") + "'";
		String types = "";
		for (String ext : getMediaExtensions(typesCsv, null))
			types += (types.length() == 0 ? "" : " or ") + "name contains '" + ext.replace("\\", "\\\\").replace("'", "\\'") + "'";
		if (types.length() > 0)
			q += " and (" + types + ")";
		return q;
	}

	/**
	 * Runs each candidate through sh -c against "/" with -maxdepth 0 and stores the first one
	 * giving a non-empty result under "findpath". Absolute system paths are tried before busybox
	 * and a bare PATH lookup last. When none answers, false is returned and the preference is left
	 * as it was.
	 */
	public static boolean detectFindCommand(Context c) {
		String[] commands = { "/system/bin/find", "/system/xbin/find", "/system/xbin/busybox find", "busybox find", "find" };
		for (String command : commands) {
			if (ShellUtils.runCommand(new String[] { "sh", "-c", command + " / -maxdepth 0" }).size() > 0) {
				setStringPreference(c, "findpath", command);
				return true;
			}
		}
		return false;
	}

	/**
	 * Lowercases the one extension and delegates; the extension must include its dot, e.g. ".mp3",
	 * because findFilesByName compares with endsWith.
	 */
	public static ArrayList<String> findFilesByExtension(File dir, String ext, ArrayList<String> acc) {
		ArrayList<String> exts = new ArrayList<String>();
		exts.add(ext.toLowerCase());
		return findFilesByExtensions(dir, exts, acc);
	}

	public static ArrayList<String> findFilesByExtensions(File dir, ArrayList<String> exts, ArrayList<String> acc) {
		// The name pattern "*" matches every name, so only the extension filter and the
		// always-recursive walk decide the result.
		return findFilesByName("*", dir, exts, acc, true);
	}

	// files whose name matches *query* (wildcards as in find -iname) and ends with one of exts (null = any)
	public static ArrayList<String> findFilesByName(String query, File root, ArrayList<String> exts, ArrayList<String> acc, boolean recursive) {
		String regex = "";
		for (char ch : ("*" + query.toLowerCase() + "*").toCharArray())
			regex += ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch));
		File[] children = root.listFiles();
		// An unreadable folder, or a root that is not a folder, leaves acc unchanged.
		if (children == null)
			return acc;
		for (File child : children) {
			// Folders themselves are never added; they are only descended into when recursive is
			// true.
			if (child.isDirectory()) {
				if (recursive)
					findFilesByName(query, child, exts, acc, true);
				continue;
			}
			String name = child.getName().toLowerCase();
			boolean typeMatches = exts == null;
			// Stops at the first extension that matches; an empty, non-null exts list matches
			// nothing.
			for (int i = 0; exts != null && i < exts.size() && !typeMatches; i++)
				typeMatches = name.endsWith(exts.get(i));
			if (typeMatches && name.matches(regex))
				acc.add(child.getAbsolutePath());
		}
		return acc;
	}

	/**
	 * The primary external storage always comes first. On API 19 and above, entry 0 of
	 * getExternalFilesDirs is the primary's app folder and is skipped; each later entry is cut at
	 * "/Android/data/" to get its volume root, e.g. /storage/sdcard1/Android/data/<pkg>/files →
	 * /storage/sdcard1, and null entries for unmounted volumes are skipped. Older versions read
	 * the colon-separated SECONDARY_STORAGE variable and keep the readable entries.
	 */
	public static ArrayList<String> getStorageVolumes(Context c) {
		ArrayList<String> volumes = new ArrayList<String>();
		volumes.add(Environment.getExternalStorageDirectory().getPath());
		if (Build.VERSION.SDK_INT >= 19) {
			File[] dirs = c.getExternalFilesDirs(null);
			for (int i = 1; dirs != null && i < dirs.length; i++) {
				// <volume>/Android/data/<package>/files
				if (dirs[i] != null && dirs[i].getPath().indexOf("/Android/data/") > 0)
					volumes.add(dirs[i].getPath().substring(0, dirs[i].getPath().indexOf("/Android/data/")));
			}
		} else if (System.getenv("SECONDARY_STORAGE") != null) {
			for (String volume : System.getenv("SECONDARY_STORAGE").split(":"))
				if (new File(volume).canRead())
					volumes.add(volume);
		}
		return volumes;
	}

	public static long getVolumeTotalSpace(Context c, String path) {
		StatFs stat = new StatFs(path);
		// The cast to long comes before the multiplication so large volumes do not overflow int,
		// e.g. 4,000,000 blocks × 4096 bytes exceeds the int range. A path StatFs cannot read
		// makes its constructor throw, which is not caught here.
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	// the free (available) bytes of the volume
	public static long getVolumeFreeSpace(Context c, String path) {
		StatFs stat = new StatFs(path);
		// Available blocks are those usable by the app, excluding blocks the file system reserves.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	public static boolean isPrimaryStoragePath(Context c, String path) {
		// A plain string prefix test with no canonicalization, so a symlinked or relative form of
		// a primary-storage path does not match.
		return path.startsWith(Environment.getExternalStorageDirectory().getPath());
	}

	// KitKat lets the app write outside its own folders only on the primary storage
	public static boolean canWriteViaProvider(Context c, String dirPath) {
		return isPrimaryStoragePath(c, dirPath);
	}

	/**
	 * Probes by creating the file, or truncating an existing one, and then deleting it; the result
	 * is true only when both steps succeed. The caller must pick a path holding nothing worth
	 * keeping, since a file already there is emptied and removed.
	 */
	public static boolean canWriteFile(Context c, String testFilePath) {
		try {
			File f = new File(testFilePath);
			new FileOutputStream(f).close();
			return f.delete();
		} catch (Exception e) {
			return false;
		}
	}

	// temporary folder for downloaded files and extracted archives, null without external storage
	public static String getAppFolderPath(Context c) {
		File dir = c.getExternalFilesDir(null);
		if (dir == null)
			return null;
		File folder = new File(dir, "tmp");
		folder.mkdirs();
		return folder.getPath();
	}

	public static String getTmpDirPath(Context c) {
		// The internal cache folder, separate from the external "tmp" folder of getAppFolderPath;
		// clearCacheAsync empties both.
		return c.getCacheDir().getPath();
	}

	// deletes the temporary files and the shown transfer summaries, unless a transfer is using them
	public static void clearCacheAsync(final Context c) {
		// The running flag is checked once, before the thread starts. When no external storage
		// exists, getAppFolderPath gives null and deleteFolder swallows the resulting error.
		if (getBooleanPreference(c, "upldown_service_running", false))
			return;
		new Thread() {
			@Override
			public void run() {
				try {
					// This removes the "tmp" folder itself; the next getAppFolderPath call creates
					// it again.
					deleteFolder(c, getAppFolderPath(c));
					// Only the children are deleted, so the cache folder itself stays in place.
					File[] cached = c.getCacheDir().listFiles();
					for (int i = 0; cached != null && i < cached.length; i++)
						deleteRecursively(cached[i], c);
					// The summary files sit in the same private "store" directory that
					// saveStringList uses.
					new File(c.getDir("store", Context.MODE_PRIVATE), "show_sumary").delete();
					new File(c.getDir("store", Context.MODE_PRIVATE), "show_sumary_failed").delete();
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * A file counts its length and a folder the recursive sum of its children; unreadable folders
	 * add 0 and folder entries themselves add nothing.
	 */
	public static long getFolderSize(File f) {
		if (!f.isDirectory())
			return f.length();
		long size = 0;
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			size += getFolderSize(children[i]);
		return size;
	}

	/**
	 * zip4j reads the archive headers to answer; a missing or non-zip file throws there and is
	 * reported as not encrypted.
	 */
	public static boolean isZipEncrypted(Context c, File zip) {
		try {
			return new ZipFile(zip).isEncrypted();
		} catch (Exception e) {
			return false;
		}
	}

	// zips the paths (folders recursively) into <folder of the first path>/<zipFileName>; null on failure
	public static String zipFiles(Context c, String zipFileName, ArrayList<String> paths) {
		try {
			// An empty paths list throws at get(0), which the catch turns into null.
			File zipFile = new File(new File(paths.get(0)).getParentFile(), zipFileName);
			// An existing target is never overwritten; the call just returns null.
			if (zipFile.exists())
				return null;
			ZipFile zip = new ZipFile(zipFile);
			for (String path : paths) {
				File f = new File(path);
				if (f.isDirectory())
					zip.addFolder(f);
				else
					zip.addFile(f);
			}
			return zipFile.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes ownership of both streams: it copies in 8 KB chunks until read returns -1, then closes
	 * both. On any failure it tries to close them, ignoring close errors, and returns false. A
	 * null output stream fails at the first write and therefore also gives false.
	 */
	public static boolean copyStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			try {
				in.close();
				out.close();
			} catch (Exception e2) {
			}
			return false;
		}
	}

	public static boolean copyFileToStream(File src, OutputStream out) {
		try {
			// The opened input stream is handed to copyStream, which closes it.
			return copyStream(new FileInputStream(src), out);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean copyFile(File src, File dst) {
		try {
			// Canonical paths catch a copy of a file onto itself, which would truncate the source
			// before it is read.
			if (dst.getCanonicalPath().equals(src.getCanonicalPath()))
				return false;
			FileInputStream in = new FileInputStream(src);
			try {
				return copyStream(in, new FileOutputStream(dst));
			} catch (Exception e) {
				// The output stream could not be opened, so copyStream never took the input; it is
				// closed here.
				in.close();
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean copyFileToDirectory(File src, String destDir) {
		// The copy keeps the source's name; a file of that name already in destDir is truncated
		// and overwritten.
		return copyFile(src, new File(destDir, src.getName()));
	}

	// copies srcDir into destParent/srcDir.getName()
	public static boolean copyFolder(File srcDir, File destParent, Context c) {
		try {
			File dest = new File(destParent, srcDir.getName());
			if ((dest.getCanonicalPath() + "/").startsWith(srcDir.getCanonicalPath() + "/"))
				return false;
			// If plain mkdir fails, only API 19 and 20 try KitkatFolderCreator; an existing folder
			// is reused, so contents merge and same-named files are overwritten.
			if (!dest.exists() && !dest.mkdir() && Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21)
				new KitkatFolderCreator(c, dest).mkdir();
			if (!dest.isDirectory())
				return false;
			// Each file is first copied directly and then through FileDeleter's output stream. The
			// loop stops at the first failure and leaves what was already copied; an unreadable
			// source makes listFiles return null, the loop throws, and the catch gives false.
			for (File child : srcDir.listFiles()) {
				if (child.isDirectory()) {
					if (!copyFolder(child, dest, c))
						return false;
				} else if (!copyFileToDirectory(child, dest.getPath())
						&& !copyFileToStream(child, new FileDeleter(c.getContentResolver()).openOutputStream(new File(dest, child.getName())))) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// writes src into the document folder dir, over a file of the same name
	private static boolean copyToDocument(File src, DocumentFile dir, Context c) {
		try {
			DocumentFile file = dir.findFile(src.getName());
			if (file == null)
				file = dir.createFile("*/*", src.getName());
			// Mode "wt" truncates, so a shorter source leaves none of the old document's trailing
			// bytes.
			return file != null && copyFileToStream(src, c.getContentResolver().openOutputStream(file.getUri(), "wt"));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean copyFileToDocument(File src, String destDirPath, Context c) {
		// The destination folder is resolved through persisted tree grants; no grant, or a missing
		// folder, gives false.
		DocumentFile dir = getDocumentFile(destDirPath, c);
		return dir != null && copyToDocument(src, dir, c);
	}

	/**
	 * Mirrors srcDir as a same-named folder under destDir, reusing one that already exists.
	 * Subfolders recurse, files go through copyToDocument, and the first failure stops the copy
	 * with false.
	 */
	public static boolean copyFolderToDocumentTree(File srcDir, DocumentFile destDir, Context c) {
		try {
			DocumentFile folder = destDir.findFile(srcDir.getName());
			if (folder == null)
				folder = destDir.createDirectory(srcDir.getName());
			if (folder == null)
				return false;
			for (File child : srcDir.listFiles()) {
				if (child.isDirectory() ? !copyFolderToDocumentTree(child, folder, c) : !copyToDocument(child, folder, c))
					return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Children are removed first so a folder is empty by the time its own delete runs; when
	 * File.delete fails, the FileDeleter fallback tries again. The result only tells whether f
	 * itself is gone. A failed child shows up only because f, still holding it, remains.
	 */
	public static boolean deleteRecursively(File f, Context c) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteRecursively(children[i], c);
		if (!f.delete() && f.exists())
			new FileDeleter(c.getContentResolver()).delete(f);
		return !f.exists();
	}

	/**
	 * A null path makes new File throw; the error is swallowed, so nothing happens.
	 */
	public static void deleteFolder(Context c, String path) {
		try {
			deleteRecursively(new File(path), c);
		} catch (Exception e) {
		}
	}

	// the path a persisted tree Uri stands for ("primary:Music" -> <primary storage>/Music)
	private static String getTreePath(Context c, Uri treeUri) {
		// A tree document id has the form volume:relative; the split limit of 2 keeps any further
		// colons inside the relative part.
		String[] id = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
		String root = null;
		if (id[0].equals("primary"))
			root = Environment.getExternalStorageDirectory().getPath();
		// Other volumes match when their last path segment equals the id's volume part, e.g.
		// /storage/sdcard1 for id "sdcard1"; a later match replaces an earlier one, and an unknown
		// volume leaves null.
		for (String volume : getStorageVolumes(c)) {
			if (new File(volume).getName().equals(id[0]))
				root = volume;
		}
		// An id with an empty relative part, such as "primary:", maps to the volume root alone.
		if (root != null && id.length > 1 && id[1].length() > 0)
			root += "/" + id[1];
		return root;
	}

	// the document of path under a persisted tree Uri, null without permission
	public static DocumentFile getDocumentFile(String path, Context c) {
		try {
			// Uses the first write grant whose tree path equals path or is a parent of it; both
			// get a trailing slash, so a grant for /sd/Mus does not cover /sd/Music. The remaining
			// segments are then walked with findFile. A missing segment yields null without trying
			// any other grant, and a path equal to the tree root returns the root document.
			for (UriPermission permission : c.getContentResolver().getPersistedUriPermissions()) {
				String root = getTreePath(c, permission.getUri());
				if (permission.isWritePermission() && root != null && (path + "/").startsWith(root + "/")) {
					DocumentFile document = DocumentFile.fromTreeUri(c, permission.getUri());
					for (String name : path.substring(root.length()).split("/")) {
						if (name.length() > 0 && document != null)
							document = document.findFile(name);
					}
					return document;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	public static DbxClientV2 createDropboxClient(Context c) {
		// Each call builds a new client from the token saved under "dropbox_access_token", read as
		// null when none was saved.
		return new DbxClientV2(getStringPreference(c, "dropbox_access_token", null));
	}

	public static boolean isNetworkAvailable(Context c) {
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only reports whether the active network is connected, not whether an internet host is
		// reachable.
		return info != null && info.isConnected();
	}

	public static void applyFont(TextView v, Context c) {
		// The typeface is loaded from the assets once and cached in the shared AppState field, so
		// later calls reuse it.
		if (AppState.typeface == null)
			AppState.typeface = Typeface.createFromAsset(c.getAssets(), "fonts/Exo2_Regular.ttf");
		v.setTypeface(AppState.typeface);
	}

	public static void vibrate(int ms, Context c) {
		// Any failure, such as a missing vibrator service or vibrate permission, is ignored.
		try {
			((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
		} catch (Exception e) {
		}
	}

	// one of the row removal animations, at random
	public static Animation createRandomAnimation(Context c) {
		// Four candidates: slide right by the view's width, slide left, shrink to the centre, and
		// fade out. They are created fresh on each call, so the returned animation shares no state
		// with earlier ones, and only the chosen one gets the 400 ms duration.
		Animation[] animations = {
				new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0),
				new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0),
				new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f),
				new AlphaAnimation(1, 0) };
		Animation animation = animations[new Random().nextInt(animations.length)];
		animation.setDuration(400);
		return animation;
	}

	// not shown yet
	public static Dialog createDialog(Activity a, int layoutRes, boolean cancelable) {
		// Builds an untitled dialog with a transparent window background, so the layout alone
		// defines its look. The caller must still call show().
		Dialog dialog = new Dialog(a);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutRes);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	// finish: close the activity on OK
	private static void showDialog(final Activity a, CharSequence title, CharSequence message, final boolean finish, boolean cancelable) {
		try {
			// The message view is looked up only after show(), because it does not exist earlier.
			// It gets LinkMovementMethod so that links in HTML messages respond to taps.
			// Dismissing a cancelable dialog without OK never finishes the activity, and any
			// error, such as a finishing activity, is swallowed.
			AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title).setMessage(message).setCancelable(cancelable)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							if (finish)
								a.finish();
						}
					}).show();
			((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		}
	}

	public static void showHtmlMessageDialog(Activity a, String html, boolean finish, boolean cancelable) {
		// Html.fromHtml turns the tags into styled text, and the title is always the app name.
		showDialog(a, a.getString(R.string.app_name), Html.fromHtml(html), finish, cancelable);
	}

	public static void showMessageDialog(Activity a, String msg, boolean finish, boolean cancelable) {
		showDialog(a, a.getString(R.string.app_name), msg, finish, cancelable);
	}

	// the transfer summary: positive closes, second shares the app
	public static void showCustomDialog(final Activity a, String message, String title, int iconRes, int positiveTextRes, int secondTextRes, final boolean finish, boolean cancelable) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(title).setMessage(Html.fromHtml(message)).setCancelable(cancelable)
					.setPositiveButton(positiveTextRes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							if (finish)
								a.finish();
						}
					}).setNegativeButton(secondTextRes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							try {
								Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
										.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + a.getPackageName());
								a.startActivity(Intent.createChooser(share, a.getString(R.string.share_app)));
							} catch (Exception e) {
							}
						}
					});
			if (iconRes != 0)
				builder.setIcon(iconRes);
			builder.show();
		} catch (Exception e) {
		}
	}

	// asks for the SD card tree; ManagerSdCardActivity.onActivityResult keeps the grant
	public static void showLollipopInfo(final Activity a) {
		try {
			new AlertDialog.Builder(a).setTitle(R.string.app_name)
					.setMessage("To write to the SD card, choose the SD card's root folder on the next screen and allow access.")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							try {
								a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
							} catch (Exception e) {
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} catch (Exception e) {
		}
	}

	public static void showPersistedPermissions(Activity a) {
		try {
			// Lists the tree path of each persisted write grant on its own line. The + "" turns a
			// null tree path into the text null instead of throwing. Paths are HTML-escaped
			// because the message is parsed as HTML.
			String message = a.getString(R.string.completed_successfully) + ":<br>";
			for (UriPermission permission : a.getContentResolver().getPersistedUriPermissions()) {
				if (permission.isWritePermission())
					message += "<br>" + Html.escapeHtml(getTreePath(a, permission.getUri()) + "");
			}
			showHtmlMessageDialog(a, message, false, true);
		} catch (Exception e) {
		}
	}

	/**
	 * OK opens actionUrl with ACTION_VIEW and cancel just closes; failures in either step are
	 * swallowed.
	 */
	public static void showAppDownloadDialog(final Activity a, Drawable icon, String title, String message, final String actionUrl, ActivityTask task, String tag, String extra, String extraTwo) {
		try {
			new AlertDialog.Builder(a).setIcon(icon).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							try {
								a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
							} catch (Exception e) {
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} catch (Exception e) {
		}
	}

	// "Copy to cloud": exactly one of a..d is the calling screen, whose selection is copied
	public static void showCopyToDialog(final Activity host, Activity a, Activity b, Activity c, Activity d) {
		// The first non-null activity of a..d is taken as the caller.
		final Activity caller = a != null ? a : b != null ? b : c != null ? c : d;
		String[] clouds = { host.getString(R.string.google_drive), host.getString(R.string.onedrive), host.getString(R.string.dropbox), host.getString(R.string.box) };
		try {
			new AlertDialog.Builder(host).setTitle(R.string.copy_to).setItems(clouds, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Shifted by one because in PickFolder a copy_to of 0 means local storage, and
					// 1 to 4 are the four services in this list's order.
					int cloud = which + 1;
					// Same order as the clouds list; a service with no saved account name counts
					// as not connected, so the not-connected dialog is shown instead.
					String[] accountKeys = { "google_drive_username", "onedrive_owner_name", "dropbox_connected_name", "box_owner_name" };
					if (getStringPreference(host, accountKeys[which], null) == null) {
						StorageStatusPanel.showNotConnectedDialog(cloud, host);
						return;
					}
					// The selection is read by the caller's concrete type; any other caller sends
					// the single file in AppState.currentPath.
					ArrayList<String> paths = new ArrayList<String>();
					if (caller instanceof SearchResultActivity) {
						for (SearchResultActivity.FileItem item : ((SearchResultActivity) caller).selectedItems)
							paths.add(item.path);
					} else if (caller instanceof ImagesListDetailActivity)
						paths.addAll(((ImagesListDetailActivity) caller).selectedPaths);
					else if (caller instanceof ManagerSdCardActivity)
						paths.addAll(((ManagerSdCardActivity) caller).selectedPaths);
					else if (caller instanceof DocsListDetailActivity)
						paths.addAll(((DocsListDetailActivity) caller).selectedPaths);
					else if (caller instanceof VideoListDetailActivity)
						paths.addAll(((VideoListDetailActivity) caller).selectedPaths);
					else if (caller instanceof MusicListDetailActivity)
						paths.addAll(((MusicListDetailActivity) caller).selectedPaths);
					else if (caller instanceof StorageAnalysisActivity)
						paths.addAll(((StorageAnalysisActivity) caller).selectedPaths);
					else // ImageDetailActivity
						paths.add(AppState.currentPath);
					// The paths reach the next screens through the private file "sd_card_files",
					// not through the intent; if it cannot be written, the flow stops with a
					// toast.
					if (!saveStringList(paths, host, "sd_card_files")) {
						Toast.makeText(host, host.getString(R.string.failed), Toast.LENGTH_LONG).show();
						return;
					}
					// A copy_from of 0 marks local files as the source; copy_to selects the cloud
					// whose folder is picked next.
					host.startActivity(new Intent(host, PickFolder.class).putExtra("copy_from", 0).putExtra("copy_to", cloud));
					host.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				}
			}).show();
		} catch (Exception e) {
		}
	}

	private static void openWithType(Activity a, String path, String type) {
		// Any failure, including no app handling the type, is swallowed, so the user sees nothing
		// happen.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), type);
			a.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static void openAnyFile(Activity a, String path) {
		// The wildcard type lets the chooser offer any installed viewer.
		openWithType(a, path, "*/*");
	}

	public static void openAudioFile(Activity a, String path) {
		openWithType(a, path, "audio/*");
	}

	public static void openHtmlFile(Activity a, String path) {
		openWithType(a, path, "text/html");
	}

	public static void openImageFile(Activity a, String path) {
		openWithType(a, path, "image/*");
	}

	public static void openPdfFile(Activity a, String path) {
		openWithType(a, path, "application/pdf");
	}

	public static void openTextFile(Activity a, String path) {
		openWithType(a, path, "text/plain");
	}

	public static void openVideoFile(Activity a, String path) {
		openWithType(a, path, "video/*");
	}

	// shows the archive in the app's own browser, which opens and extracts zips
	public static void openZipFile(Activity a, String path) {
		try {
			// The archive path travels in the "mPath" extra.
			a.startActivity(new Intent(a, ManagerSdCardActivity.class).putExtra("mPath", path));
		} catch (Exception e) {
		}
	}

	public static void shareFile(Activity a, String path) {
		try {
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(type != null ? type : "*/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			a.startActivity(Intent.createChooser(intent, null));
		} catch (Exception e) {
		}
	}

	public static void installApk(Context c, String apkPath) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
			// NEW_TASK allows starting from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static void uninstallPackage(Activity a, String pkg) {
		try {
			// The package: Uri names the app the system uninstall prompt should remove; failures
			// are swallowed.
			a.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)));
		} catch (Exception e) {
		}
	}

	public static void openAppSettings(Activity a, String pkg) {
		try {
			// Opens the system details screen of the named package; failures are swallowed.
			a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
		} catch (Exception e) {
		}
	}
}
