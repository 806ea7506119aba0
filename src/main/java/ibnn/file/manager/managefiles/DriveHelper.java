/*
 * Wraps Google Drive API calls: building an authorized service for an account, paging through file
 * queries, reading metadata, creating and copying files, and copying folders recursively. Each
 * request names the fields it wants, so the other fields of the returned File objects are null.
 * copyFolder is built from queryFiles, createFile and copyFile.
 */
package ibnn.file.manager.managefiles;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.file.manager.AppHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriveHelper {
	private static final String FOLDER = "application/vnd.google-apps.folder";

	public GoogleAccountCredential getCredential(Context context, String accountName) {
		return GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE))
				.setSelectedAccountName(accountName);
	}

	public Drive buildDriveService(GoogleAccountCredential credential) {
		// The root URL is read from the google_drive_root_url preference, falling back to the
		// public API host, so requests can be pointed at another server.
		return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
				.setRootUrl(AppHelper.getStringPreference(credential.getContext(), "google_drive_root_url", "https://www.googleapis.com/"))
				.setApplicationName("File Manager").build();
	}

	public List<File> queryFiles(Drive drive, String query, String fields) throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = drive.files().list().setQ(query).setFields(fields);
		// Pages are fetched until a response has no next page token. The fields string must
		// include nextPageToken, or only the first page is read.
		do {
			FileList files = request.execute();
			result.addAll(files.getFiles());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null);
		return result;
	}

	public File getFile(Drive drive, String fileId) throws IOException {
		return drive.files().get(fileId).setFields("id, name, mimeType, size, createdTime").execute();
	}

	public File getFileWithParents(Drive drive, String fileId) throws IOException {
		return drive.files().get(fileId).setFields("id, name, parents").execute();
	}

	public File getRootFolder(Drive drive) throws IOException {
		// The alias "root" resolves to the user's top Drive folder, and only its id is returned.
		return drive.files().get("root").setFields("id").execute();
	}

	public File createFile(Drive drive, String name, String description, String parentId, String mimeType,
			AbstractInputStreamContent content) throws IOException {
		File file = new File().setName(name).setDescription(description).setMimeType(mimeType);
		// Without a parent, Drive places the new file in the root folder.
		if (parentId != null)
			file.setParents(Collections.singletonList(parentId));
		// A null content creates metadata only, which is how folders are made.
		Drive.Files.Create request = content == null ? drive.files().create(file) : drive.files().create(file, content);
		return request.setFields("id, name, mimeType, parents").execute();
	}

	public File copyFile(Drive drive, String fileId, String name, String parentId) throws IOException {
		File file = new File().setName(name).setParents(Collections.singletonList(parentId));
		return drive.files().copy(fileId, file).setFields("id, name, parents").execute();
	}

	public void copyFolder(Drive drive, String folderId, String name, String parentId) throws IOException {
		// Children are listed before the copy is created, so copying a folder into itself does not
		// pick up the new copy. For example, folderId abc gives the query "'abc' in parents and
		// trashed=false".
		List<File> children = queryFiles(drive, "'" + folderId + "' in parents and trashed=false", "nextPageToken, files(id, name, mimeType)");
		String copyId = createFile(drive, name, null, parentId, FOLDER, null).getId();
		for (File child : children) {
			// Subfolders recurse with the new copy as their parent. Files use the server-side
			// copy, so no content passes through the device.
			if (FOLDER.equals(child.getMimeType()))
				copyFolder(drive, child.getId(), child.getName(), copyId);
			else
				copyFile(drive, child.getId(), child.getName(), copyId);
		}
	}
}
