// Stand-in for the Dropbox Core SDK v2 FolderMetadata (com.dropbox.core.v2.files.FolderMetadata).
package com.dropbox.core.v2.files;

import org.json.JSONObject;

public class FolderMetadata extends Metadata {

	FolderMetadata(String name, String path) {
		super(name, path);
	}

	@Override
	JSONObject json() throws Exception {
		return super.json().put(".tag", "folder");
	}
}
