// Stand-in for the Dropbox Core SDK v2 Metadata (com.dropbox.core.v2.files.Metadata) of a file under the local folder.
package com.dropbox.core.v2.files;

import java.io.File;

import org.json.JSONObject;

public class Metadata {

	final String name;
	final String path;

	Metadata(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public static Metadata of(File root, File f) {
		String path = f.getPath().substring(root.getPath().length());
		if (f.isDirectory())
			return new FolderMetadata(f.getName(), path);
		return new FileMetadata(f.getName(), path, f.length(), new java.util.Date(f.lastModified()));
	}

	public String getName() {
		return name;
	}

	// the path, as stored ("/a/b")
	public String getPathDisplay() {
		return path;
	}

	JSONObject json() throws Exception {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("path_lower", path.toLowerCase());
		json.put("path_display", path);
		return json;
	}

	// the SDK's JSON form: ".tag", "name", "path_lower", "path_display" and the file fields
	@Override
	public String toString() {
		try {
			return json().toString();
		} catch (Exception e) {
			return "{}";
		}
	}
}
