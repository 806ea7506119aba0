// Stand-in for the Dropbox Core SDK v2 downloader (com.dropbox.core.DbxDownloader<FileMetadata>) of a local file.
package com.dropbox.core.e.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class d {

	private final c files;
	private final File file;

	d(c files, File file) {
		this.files = files;
		this.file = file;
	}

	// download(out): writes the file's bytes, leaves out open
	public o a(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			write(in, out, false);
		} finally {
			in.close();
		}
		return (o) ab.of(files.root, file);
	}

	static void write(InputStream in, OutputStream out, boolean close) throws IOException {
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
