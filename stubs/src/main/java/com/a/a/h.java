// Stand-in for the Box SDK's BoxFile (com.box.sdk, v2.1.0): a file under <clouds>/box.
package com.a.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class h extends j {

	public h(b api, String id) {
		super(api, id);
	}

	// delete
	public void a() throws IOException {
		Files.delete(api.file(id).toPath());
	}

	// rename
	public void a(String name) throws IOException {
		b.rename(api.file(id), name);
	}

	// download
	public void a(OutputStream out, x listener) throws IOException {
		File f = api.file(id);
		InputStream in = new FileInputStream(f);
		try {
			b.transfer(in, out, f.length(), listener);
		} finally {
			in.close();
		}
	}

	public static class a_2 extends j.a_2 {
		a_2(String id, String name) {
			super(id, name);
		}
	}
}
