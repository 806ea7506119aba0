// Stand-in for the Dropbox Core SDK v2 client (com.dropbox.core.v2.DbxClientV2) on the local folder <filemanager.clouds>/dropbox.
package com.dropbox.core.e;

import java.io.File;

public class a_2 {

	private final File root;

	// the token is taken as valid: the account is the local folder
	public a_2(String accessToken) {
		root = new File(System.getProperty("filemanager.clouds", "clouds"), "dropbox");
		root.mkdirs();
	}

	// files()
	public com.dropbox.core.e.b.c a() {
		return new com.dropbox.core.e.b.c(root);
	}

	// users()
	public com.dropbox.core.e.g.c b() {
		return new com.dropbox.core.e.g.c(root);
	}
}
