// Stand-in for the Dropbox Core SDK v2 client (com.dropbox.core.v2.DbxClientV2) on the local folder <filemanager.clouds>/dropbox.
package com.dropbox.core.v2;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

import java.io.File;

public class DbxClientV2 {

	private final File root;

	// the token is taken as valid: the account is the local folder
	public DbxClientV2(String accessToken) {
		root = new File(System.getProperty("filemanager.clouds", "clouds"), "dropbox");
		root.mkdirs();
	}

	public DbxUserFilesRequests files() {
		return new DbxUserFilesRequests(root);
	}

	public DbxUserUsersRequests users() {
		return new DbxUserUsersRequests(root);
	}
}
