// Stand-in for the Dropbox Core SDK v2 FileMetadata (com.dropbox.core.v2.files.FileMetadata).
package com.dropbox.core.v2.files;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Both dates come from the file's last-modified time, and there is no id or rev, unlike the SDK.
 */
public class FileMetadata extends Metadata {

	final long size;
	final Date modified;

	FileMetadata(String name, String path, long size, Date modified) {
		super(name, path);
		this.size = size;
		this.modified = modified;
	}

	@Override
	JSONObject json() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = format.format(modified);
		return super.json().put(".tag", "file").put("client_modified", date).put("server_modified", date).put("size", size);
	}
}
