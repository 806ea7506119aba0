// Stand-in for the Box SDK's BoxFile (com.box.sdk, v2.1.0): a file under <clouds>/box.
package com.box.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class BoxFile extends BoxItem {

	public BoxFile(BoxAPIConnection api, String id) {
		super(api, id);
	}

	public void delete() throws IOException {
		// Removes the file for good, where Box may move a deleted file to the trash instead.
		Files.delete(api.file(id).toPath());
	}

	public void rename(String name) throws IOException {
		BoxAPIConnection.rename(api.file(id), name);
	}

	public void download(OutputStream out, ProgressListener listener) throws IOException {
		File f = api.file(id);
		InputStream in = new FileInputStream(f);
		try {
			BoxAPIConnection.transfer(in, out, f.length(), listener);
		} finally {
			in.close();
		}
	}

	public static class Info extends BoxItem.Info {
		Info(String id, String name) {
			super(id, name);
		}
	}
}
