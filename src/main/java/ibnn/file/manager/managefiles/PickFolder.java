/*
 * Lets the user browse the folders of a destination, either local storage or one of four cloud
 * services chosen by the "copy_to" extra, and confirm one as the copy target. Each load runs in an
 * AsyncTask that lists only subfolders as (id, name) pairs. Its onPostExecute replaces the list,
 * sets folder to the loaded id and prepends a ".." row when a parent exists. The parents stack and
 * the slash-joined title change together with each step. Confirming stores copy_from and copy_to
 * as preferences and the folder id in the static currentPath, then opens UploadDownloadActivity.
 */
package ibnn.file.manager.managefiles;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickFolder extends Activity {

	/**
	 * Static so the transfer screen can read the chosen folder without an extra; it holds a local
	 * path, a Drive id, a OneDrive id, a Dropbox path or a Box id, depending on copy_to.
	 */
	public static String currentPath = null;
	private int copyFrom, copyTo;
	private String folder, title;
	/**
	 * Ids of the folders above the current one; ids and names are parallel lists behind the
	 * adapter, with a null id marking the up row.
	 */
	private ArrayList<String> parents = new ArrayList<String>();
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private Drive drive;
	private LiveConnectClient oneDriveClient;
	private BoxAPIConnection boxClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_folder);
		copyFrom = getIntent().getIntExtra("copy_from", 0);
		copyTo = getIntent().getIntExtra("copy_to", 0);
		// copy_to runs from 0 to 4 and picks the starting title in the same order as the roots
		// below.
		title = getString(new int[] { R.string.sd_card, R.string.google_drive, R.string.onedrive, R.string.dropbox, R.string.box }[copyTo]);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		ListView list = (ListView) findViewById(R.id.listview1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (ids.get(position) == null) {
					//the up item
					title = title.substring(0, title.lastIndexOf('/'));
					loadFolder(parents.remove(parents.size() - 1));
				} else {
					title += "/" + names.get(position);
					// The current folder is pushed before the child loads, so ".." can return to
					// it.
					parents.add(folder);
					loadFolder(ids.get(position));
				}
			}
		});
		//the root folder of each storage as the service expects it
		final String root = new String[] { Environment.getExternalStorageDirectory().getPath(), "root", "me/skydrive", "", "0" }[copyTo];
		// Every destination except OneDrive loads its root at once; OneDrive first needs a
		// session, and on an error or any status other than CONNECTED nothing loads and the list
		// stays empty.
		if (copyTo != 2) {
			loadFolder(root);
			return;
		}
		new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID").initialize(Arrays.asList(AppState.oneDriveScopes), new LiveAuthListener() {
			@Override
			public void onAuthError(LiveAuthException exception, Object userState) {}

			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
				if (status == LiveStatus.CONNECTED) {
					oneDriveClient = new LiveConnectClient(session);
					loadFolder(root);
				}
			}
		});
	}

	private void loadFolder(final String id) {
		new AsyncTask<Void, Void, ArrayList<String[]>>() {
			@Override
			protected ArrayList<String[]> doInBackground(Void... params) {
				ArrayList<String[]> folders = new ArrayList<String[]>();
				try {
					// Any exception, such as listFiles returning null and Arrays.sort then
					// throwing, a network error or a missing client, ends the listing with
					// whatever was collected so far.
					if (copyTo == 0) {
						File[] files = new File(id).listFiles();
						Arrays.sort(files);
						for (File f : files)
							if (f.isDirectory())
								folders.add(new String[] { f.getPath(), f.getName() });
					}
					if (copyTo == 1) {
						DriveHelper driveHelper = new DriveHelper();
						// The Drive and Box clients are built lazily on the background thread and
						// reused for later loads.
						if (drive == null)
							drive = driveHelper.buildDriveService(driveHelper.getCredential(PickFolder.this, AppHelper.getStringPreference(PickFolder.this, "google_drive_username", null)));
						// The query keeps only non-trashed folders whose parent is id, and asks
						// for just the id and name fields.
						for (com.google.api.services.drive.model.File f : driveHelper.queryFiles(drive, "'" + id
								+ "' in parents and trashed=false and mimeType='application/vnd.google-apps.folder'", "nextPageToken, files(id, name)"))
							folders.add(new String[] { f.getId(), f.getName() });
					}
					if (copyTo == 2) {
						JSONArray data = oneDriveClient.get(id + "/files").getResult().getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							// Both "folder" and "album" items are containers that can hold files,
							// so both can be entered.
							if (item.optString("type").contentEquals("folder") || item.optString("type").contentEquals("album"))
								folders.add(new String[] { item.optString("id"), item.optString("name") });
						}
					}
					if (copyTo == 3) {
						// For Dropbox the display path serves as the id, so confirming stores a
						// path such as /Photos.
						for (Metadata d : AppHelper.createDropboxClient(PickFolder.this).files().listFolderBuilder(id).start().getEntries())
							if (d instanceof FolderMetadata)
								folders.add(new String[] { d.getPathDisplay(), d.getName() });
					}
					if (copyTo == 4) {
						if (boxClient == null)
							boxClient = ManagerBoxActivity.createBoxClient(PickFolder.this);
						for (BoxItem.Info item : new BoxFolder(boxClient, id))
							if (item instanceof BoxFolder.Info)
								folders.add(new String[] { item.getID(), item.getName() });
					}
				} catch (Exception e) {}
				return folders;
			}

			@Override
			protected void onPostExecute(ArrayList<String[]> folders) {
				// folder changes only when a load finishes, so it matches the list on screen.
				folder = id;
				((TextView) findViewById(R.id.titletext)).setText(title);
				ids.clear();
				names.clear();
				// The up row is shown only below the root, when the parents stack is not empty.
				if (!parents.isEmpty()) {
					ids.add(null);
					names.add("..");
				}
				for (String[] f : folders) {
					ids.add(f[0]);
					names.add(f[1]);
				}
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	public void onClickConfirm(View v) {
		// Only the source and destination kinds and the folder id are stored here; the files to
		// copy were saved beforehand, for example by showCopyToDialog into "sd_card_files".
		AppHelper.setIntPreference(this, "copy_from", copyFrom);
		AppHelper.setIntPreference(this, "copy_to", copyTo);
		currentPath = folder;
		startActivity(new Intent(this, UploadDownloadActivity.class));
		finish();
	}
}
