// Stand-in for the Dropbox Core SDK v2 UploadBuilder (com.dropbox.core.v2.files.UploadBuilder), mode add without autorename.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {

	private final DbxUserFilesRequests files;
	private final String path;

	UploadBuilder(DbxUserFilesRequests files, String path) {
		this.files = files;
		this.path = path;
	}

	// a file already at the path is a conflict
	public FileMetadata uploadAndFinish(InputStream in) throws IOException {
		File f = files.free(path);
		DbxDownloader.write(in, new FileOutputStream(f), true);
		return (FileMetadata) Metadata.of(files.root, f);
	}
}
