// Stand-in for the Box SDK's BoxFolder (com.box.sdk, v2.1.0): a folder under <clouds>/box.
package com.box.sdk;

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

public class BoxFolder extends BoxItem implements Iterable<BoxItem.Info> {

	public BoxFolder(BoxAPIConnection api, String id) {
		super(api, id);
	}

	public static BoxFolder getRootFolder(BoxAPIConnection api) {
		return new BoxFolder(api, "0");
	}

	// the children
	public Iterator<BoxItem.Info> iterator() {
		// The children are read once when the iterator is made, while the SDK fetches them page by
		// page as it iterates.
		List<BoxItem.Info> children = new ArrayList<BoxItem.Info>();
		for (File f : BoxAPIConnection.children(api.file(id))) {
			children.add(api.info(f));
		}
		return children.iterator();
	}

	public Info createFolder(String name) throws IOException {
		File f = new File(api.file(id), name);
		Files.createDirectory(f.toPath());
		return new Info(api.id(f), name);
	}

	public void rename(String name) throws IOException {
		BoxAPIConnection.rename(api.file(id), name);
	}

	public void delete(boolean recursive) throws IOException {
		if (recursive) {
			BoxAPIConnection.delete(api.file(id));
		} else {
			Files.delete(api.file(id).toPath());
		}
	}

	// fails when the name is taken, as on Box
	public BoxFile.Info uploadFile(InputStream in, String name, long size, ProgressListener listener) throws IOException {
		File f = new File(api.file(id), name);
		OutputStream out = Files.newOutputStream(f.toPath(), StandardOpenOption.CREATE_NEW);
		try {
			BoxAPIConnection.transfer(in, out, size, listener);
		} finally {
			out.close();
		}
		return new BoxFile.Info(api.id(f), name);
	}

	// names below this folder that contain the query
	public Iterable<BoxItem.Info> search(String query) {
		List<BoxItem.Info> found = new ArrayList<BoxItem.Info>();
		// Matches are lowercase substrings of names only, while Box's search runs on the server
		// and also looks at content.
		api.search(api.file(id), query.toLowerCase(Locale.US), found);
		return found;
	}

	public static class Info extends BoxItem.Info {
		Info(String id, String name) {
			super(id, name);
		}
	}
}
