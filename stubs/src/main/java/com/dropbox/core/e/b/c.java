// Stand-in for the Dropbox Core SDK v2 files requests (com.dropbox.core.v2.files.DbxUserFilesRequests) on a local folder.
package com.dropbox.core.e.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class c {

	final File root;

	public c(File root) {
		this.root = root;
	}

	// "" or "/" is the root, "/a/b" a file under it
	File file(String path) throws IOException {
		File f = new File(root, path);
		if (!f.exists())
			throw new FileNotFoundException("path/not_found/: " + path);
		return f;
	}

	File free(String path) throws IOException {
		File f = new File(root, path);
		if (f.exists())
			throw new IOException("path/conflict/: " + path);
		f.getParentFile().mkdirs();
		return f;
	}

	// createFolder
	public q a(String path) throws IOException {
		File f = free(path);
		if (!f.mkdir())
			throw new IOException("path/malformed_path/: " + path);
		return (q) ab.of(root, f);
	}

	// copy
	public ab a(String fromPath, String toPath) throws IOException {
		File to = free(toPath);
		copy(file(fromPath), to);
		return ab.of(root, to);
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdir();
			for (File child : from.listFiles())
				copy(child, new File(to, child.getName()));
			return;
		}
		InputStream in = new FileInputStream(from);
		try {
			d.write(in, new FileOutputStream(to), true);
		} finally {
			in.close();
		}
	}

	// delete
	public ab b(String path) throws IOException {
		File f = file(path);
		ab metadata = ab.of(root, f);
		delete(f);
		return metadata;
	}

	private static void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		if (!f.delete())
			throw new IOException("path_write/: " + f);
	}

	// move
	public ab b(String fromPath, String toPath) throws IOException {
		File from = file(fromPath);
		File to = free(toPath);
		if (!from.renameTo(to))
			throw new IOException("to/cant_move/: " + toPath);
		return ab.of(root, to);
	}

	// download(path): the downloader of the file's bytes
	public d c(String path) throws IOException {
		return new d(this, file(path));
	}

	// searchBuilder(path, query)
	public ap c(String path, String query) throws IOException {
		return new ap(this, file(path), query);
	}

	// listFolderBuilder
	public y d(String path) throws IOException {
		return new y(this, file(path));
	}

	// uploadBuilder: mode add, no autorename
	public bc e(String path) {
		return new bc(this, path);
	}
}
