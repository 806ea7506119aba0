// Stand-in for the Dropbox Core SDK v2 files requests (com.dropbox.core.v2.files.DbxUserFilesRequests) on a local folder.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Maps Dropbox paths onto files under root and carries out each request directly on the disk.
 * Failures surface as FileNotFoundException or IOException with the error tag in the message, not
 * as the SDK's DbxException subclasses, so callers that catch those types will not see them here.
 */
public class DbxUserFilesRequests {

	public final File root;

	public DbxUserFilesRequests(File root) {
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

	public FolderMetadata createFolder(String path) throws IOException {
		File f = free(path);
		if (!f.mkdir())
			throw new IOException("path/malformed_path/: " + path);
		return (FolderMetadata) Metadata.of(root, f);
	}

	public Metadata copy(String fromPath, String toPath) throws IOException {
		File to = free(toPath);
		copy(file(fromPath), to);
		return Metadata.of(root, to);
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
			DbxDownloader.write(in, new FileOutputStream(to), true);
		} finally {
			in.close();
		}
	}

	public Metadata delete(String path) throws IOException {
		File f = file(path);
		Metadata metadata = Metadata.of(root, f);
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

	public Metadata move(String fromPath, String toPath) throws IOException {
		File from = file(fromPath);
		File to = free(toPath);
		if (!from.renameTo(to))
			throw new IOException("to/cant_move/: " + toPath);
		return Metadata.of(root, to);
	}

	// the downloader of the file's bytes
	public DbxDownloader download(String path) throws IOException {
		return new DbxDownloader(this, file(path));
	}

	public SearchBuilder searchBuilder(String path, String query) throws IOException {
		return new SearchBuilder(this, file(path), query);
	}

	public ListFolderBuilder listFolderBuilder(String path) throws IOException {
		return new ListFolderBuilder(this, file(path));
	}

	// mode add, no autorename
	public UploadBuilder uploadBuilder(String path) {
		return new UploadBuilder(this, path);
	}
}
