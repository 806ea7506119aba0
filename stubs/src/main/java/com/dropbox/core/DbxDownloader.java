// Stand-in for the Dropbox Core SDK v2 downloader (com.dropbox.core.DbxDownloader<FileMetadata>) of a local file.
package com.dropbox.core;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a local file into the given stream instead of reading an HTTP response, and builds the
 * returned metadata from that file afterwards.
 */
public class DbxDownloader {

	private final DbxUserFilesRequests files;
	private final File file;

	public DbxDownloader(DbxUserFilesRequests files, File file) {
		this.files = files;
		this.file = file;
	}

	// writes the file's bytes, leaves out open
	public FileMetadata download(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			write(in, out, false);
		} finally {
			in.close();
		}
		return (FileMetadata) Metadata.of(files.root, file);
	}

	public static void write(InputStream in, OutputStream out, boolean close) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.flush();
		} finally {
			if (close)
				out.close();
		}
	}
}
