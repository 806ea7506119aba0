// Stand-in for the Box SDK's BoxFolder (com.box.sdk, v2.1.0): a folder under <clouds>/box.
package com.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class i extends j implements Iterable<j.a_2> {

	public i(b api, String id) {
		super(api, id);
	}

	// getRootFolder
	public static i a(b api) {
		return new i(api, "0");
	}

	// the children
	public Iterator<j.a_2> iterator() {
		List<j.a_2> children = new ArrayList<j.a_2>();
		for (File f : b.children(api.file(id))) {
			children.add(api.info(f));
		}
		return children.iterator();
	}

	// createFolder
	public a_2 a(String name) throws IOException {
		File f = new File(api.file(id), name);
		Files.createDirectory(f.toPath());
		return new a_2(api.id(f), name);
	}

	// rename
	public void b(String name) throws IOException {
		b.rename(api.file(id), name);
	}

	// delete
	public void a(boolean recursive) throws IOException {
		if (recursive) {
			b.delete(api.file(id));
		} else {
			Files.delete(api.file(id).toPath());
		}
	}

	// uploadFile: fails when the name is taken, as on Box
	public h.a_2 a(InputStream in, String name, long size, x listener) throws IOException {
		File f = new File(api.file(id), name);
		OutputStream out = Files.newOutputStream(f.toPath(), StandardOpenOption.CREATE_NEW);
		try {
			b.transfer(in, out, size, listener);
		} finally {
			out.close();
		}
		return new h.a_2(api.id(f), name);
	}

	// search: names below this folder that contain the query
	public Iterable<j.a_2> c(String query) {
		List<j.a_2> found = new ArrayList<j.a_2>();
		api.search(api.file(id), query.toLowerCase(Locale.US), found);
		return found;
	}

	public static class a_2 extends j.a_2 {
		a_2(String id, String name) {
			super(id, name);
		}
	}
}
