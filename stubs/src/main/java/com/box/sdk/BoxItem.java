// Stand-in for the Box SDK's BoxItem (com.box.sdk, v2.1.0): a file or folder under <clouds>/box.
package com.box.sdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the local file the id maps to, not from the Box API: getInfo returns JSON text
 * instead of a BoxItem.Info object, and copy returns nothing instead of the copy's info.
 */
public abstract class BoxItem {
	final BoxAPIConnection api;
	final String id;

	BoxItem(BoxAPIConnection api, String id) {
		this.api = api;
		this.id = id;
	}

	public String getID() {
		return id;
	}

	// the asked fields as the API's JSON text
	public String getInfo(String... fields) throws IOException, JSONException {
		File f = api.file(id);
		JSONObject all = new JSONObject();
		all.put("type", f.isDirectory() ? "folder" : "file");
		all.put("name", f.getName());
		all.put("size", BoxAPIConnection.size(f));
		all.put("created_at", BoxAPIConnection.date(Files.readAttributes(f.toPath(),
				BasicFileAttributes.class).creationTime().toMillis()));
		all.put("modified_at", BoxAPIConnection.date(f.lastModified()));
		if (f != api.root) {
			File parent = f.getParentFile();
			all.put("parent", new JSONObject().put("type", "folder")
					.put("id", api.id(parent)).put("name", parent.getName()));
		}
		JSONObject info = new JSONObject().put("type", all.get("type")).put("id", id);
		for (String field : fields) {
			info.put(field, all.opt(field));
		}
		return info.toString();
	}

	// into a folder, under the same name
	public void copy(BoxFolder destination) throws IOException {
		File f = api.file(id);
		BoxAPIConnection.copy(f, new File(api.file(destination.id), f.getName()));
	}

	public abstract static class Info {
		private final String id;
		private final String name;

		Info(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getID() {
			return id;
		}
	}
}
