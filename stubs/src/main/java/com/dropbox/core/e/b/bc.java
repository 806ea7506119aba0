// Stand-in for the Dropbox Core SDK v2 UploadBuilder (com.dropbox.core.v2.files.UploadBuilder), mode add without autorename.
package com.dropbox.core.e.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class bc {

	private final c files;
	private final String path;

	bc(c files, String path) {
		this.files = files;
		this.path = path;
	}

	// uploadAndFinish: a file already at the path is a conflict
	public o a(InputStream in) throws IOException {
		File f = files.free(path);
		d.write(in, new FileOutputStream(f), true);
		return (o) ab.of(files.root, f);
	}
}
