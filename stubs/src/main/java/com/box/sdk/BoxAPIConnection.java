// Stand-in for the Box SDK's BoxAPIConnection (com.box.sdk, v2.1.0): the account is the local folder <clouds>/box.
package com.box.sdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BoxAPIConnection {
	// item ids are the paths relative to this folder, "0" is the root (Box's root folder id)
	final File root = new File(System.getProperty("filemanager.clouds", "clouds"), "box").getAbsoluteFile();
	private String accessToken;
	private String refreshToken;

	/**
	 * clientId and clientSecret are ignored, whereas the SDK's connection keeps them for the OAuth
	 * refresh.
	 */
	public BoxAPIConnection(String clientId, String clientSecret, String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		root.mkdirs();
	}

	// any stored token counts as signed in
	public void refresh() {
		if (accessToken == null && refreshToken == null) {
			throw new IllegalStateException("Not signed in to Box");
		}
		// No request is made: new random tokens replace the old ones. A connection holding only an
		// access token refreshes here, where the SDK throws without a refresh token.
		accessToken = UUID.randomUUID().toString();
		refreshToken = UUID.randomUUID().toString();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	File file(String id) {
		return id.equals("0") ? root : new File(root, id);
	}

	String id(File f) {
		return f.equals(root) ? "0" : root.toPath().relativize(f.toPath()).toString();
	}

	BoxItem.Info info(File f) {
		return f.isDirectory() ? new BoxFolder.Info(id(f), f.getName()) : new BoxFile.Info(id(f), f.getName());
	}

	void search(File dir, String query, List<BoxItem.Info> found) {
		for (File f : children(dir)) {
			if (f.getName().toLowerCase(Locale.US).contains(query)) {
				found.add(info(f));
			}
			if (f.isDirectory()) {
				search(f, query, found);
			}
		}
	}

	static File[] children(File dir) {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		return files;
	}

	static long size(File f) {
		if (!f.isDirectory()) {
			return f.length();
		}
		long size = 0;
		for (File child : children(f)) {
			size += size(child);
		}
		return size;
	}

	static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(time));
	}

	static void copy(File from, File to) throws IOException {
		if (to.toPath().startsWith(from.toPath())) {
			throw new IOException("Cannot copy an item into itself");
		}
		if (from.isDirectory()) {
			Files.createDirectory(to.toPath());
			for (File child : children(from)) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	static void delete(File f) throws IOException {
		if (f.isDirectory()) {
			for (File child : children(f)) {
				delete(child);
			}
		}
		Files.delete(f.toPath());
	}

	static void rename(File f, String name) throws IOException {
		Files.move(f.toPath(), f.toPath().resolveSibling(name));
	}

	static void transfer(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			done += n;
			listener.onProgressChanged(done, total);
		}
	}
}
