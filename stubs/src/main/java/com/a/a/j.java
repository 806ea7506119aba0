// Stand-in for the Box SDK's BoxItem (com.box.sdk, v2.1.0): a file or folder under <clouds>/box.
package com.a.a;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class j {
	final b api;
	final String id;

	j(b api, String id) {
		this.api = api;
		this.id = id;
	}

	public String c() {
		return id;
	}

	// getInfo: the asked fields as the API's JSON text
	public String a(String... fields) throws IOException, JSONException {
		File f = api.file(id);
		JSONObject all = new JSONObject();
		all.put("type", f.isDirectory() ? "folder" : "file");
		all.put("name", f.getName());
		all.put("size", b.size(f));
		all.put("created_at", b.date(Files.readAttributes(f.toPath(),
				BasicFileAttributes.class).creationTime().toMillis()));
		all.put("modified_at", b.date(f.lastModified()));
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

	// copy into a folder, under the same name
	public void a(i destination) throws IOException {
		File f = api.file(id);
		b.copy(f, new File(api.file(destination.id), f.getName()));
	}

	public abstract static class a_2 {
		private final String id;
		private final String name;

		a_2(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String a() {
			return name;
		}

		public String c() {
			return id;
		}
	}
}
