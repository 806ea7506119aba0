/*
 * Home screen that shows storage status and favorites and sends taps to the other screens.
 * onCreate builds the storage views, loads params and sets the favorites. onRestart refreshes
 * storage every time but rebuilds favorites only when AppState.favoritesChanged is set. Storage
 * taps pass the view's tag as the path. Cloud taps open a manager only if an account is stored.
 * Other tiles pick a screen by view id.
 */
package app.file.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ibnn.file.manager.manage.ManagerFavorites;
import ibnn.file.manager.managefiles.ApksActivity;
import ibnn.file.manager.managefiles.AppsActivity;
import ibnn.file.manager.managefiles.BoxAnalysisActivity;
import ibnn.file.manager.managefiles.DocsListDetailActivity;
import ibnn.file.manager.managefiles.ImagesListActivity;
import ibnn.file.manager.managefiles.ManagerBoxActivity;
import ibnn.file.manager.managefiles.ManagerDropboxActivity;
import ibnn.file.manager.managefiles.ManagerGoogleDriveActivity;
import ibnn.file.manager.managefiles.ManagerOneDriveActivity;
import ibnn.file.manager.managefiles.ManagerSdCardActivity;
import ibnn.file.manager.managefiles.MusicListDetailActivity;
import ibnn.file.manager.managefiles.OneDriveAnalysisActivity;
import ibnn.file.manager.managefiles.SearchActivity;
import ibnn.file.manager.managefiles.StorageAnalysisActivity;
import ibnn.file.manager.managefiles.UploadDownloadActivity;
import ibnn.file.manager.managefiles.VideoListDetailActivity;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		new StorageStatusPanel(this).refreshStorageViews();
		new ActivityTask(this).loadParams();
		new ManagerFavorites(this).setFavorites();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		new StorageStatusPanel(this).refreshStorageViews();
		// The flag is cleared before rebuilding, so each change causes one rebuild and the flag
		// stays false until another screen sets it again.
		if (AppState.favoritesChanged) {
			AppState.favoritesChanged = false;
			new ManagerFavorites(this).setFavorites();
		}
	}

	@Override
	public void onBackPressed() {
		// ManagerFavorites.OnClickHideMenu consumes back whenever menu_10 is non-null, so the
		// activity only finishes once menu_10 is null.
		if (ManagerFavorites.menu_10 != null)
			ManagerFavorites.OnClickHideMenu(this);
		else
			super.onBackPressed();
	}

	public void OnClickStorage(View v) {
		// Views with no tag are ignored. The tag must be a String path, or the cast throws
		// ClassCastException.
		if (v.getTag() != null)
			startActivity(new Intent(this, ManagerSdCardActivity.class).putExtra("mPath", (String) v.getTag()));
	}

	/**
	 * The cloud numbers 1 to 4 match the order of PrefsActivity's account keys. For example, 3
	 * pairs with dropbox_connected_name. Views with any other id do nothing.
	 */
	public void OnClickCloud(View v) {
		switch (v.getId()) {
		case R.id.google_drive:
			openCloud(1, "google_drive_username", ManagerGoogleDriveActivity.class);
			break;
		case R.id.onedrive:
			openCloud(2, "onedrive_owner_name", ManagerOneDriveActivity.class);
			break;
		case R.id.dropbox:
			openCloud(3, "dropbox_connected_name", ManagerDropboxActivity.class);
			break;
		case R.id.box:
			openCloud(4, "box_owner_name", ManagerBoxActivity.class);
			break;
		}
	}

	private void openCloud(int cloud, String accountKey, Class<?> manager) {
		// A stored account name under accountKey is the only test for a connection. With none, the
		// not-connected dialog for that cloud number is shown instead of the manager.
		if (AppHelper.getStringPreference(this, accountKey, null) == null)
			StorageStatusPanel.showNotConnectedDialog(cloud, this);
		else
			startActivity(new Intent(this, manager));
	}

	public void OnClickOpen(View v) {
		Class<?> screen = null;
		switch (v.getId()) {
		case R.id.main_images:
			screen = ImagesListActivity.class;
			break;
		case R.id.main_music:
			screen = MusicListDetailActivity.class;
			break;
		case R.id.main_video:
			screen = VideoListDetailActivity.class;
			break;
		case R.id.main_docs:
			screen = DocsListDetailActivity.class;
			break;
		case R.id.main_apks:
			screen = ApksActivity.class;
			break;
		case R.id.main_apps:
			screen = AppsActivity.class;
			break;
		case R.id.main_search:
			screen = SearchActivity.class;
			break;
		case R.id.main_storage_analysis:
			screen = StorageAnalysisActivity.class;
			break;
		case R.id.main_onedrive_analysis:
			screen = OneDriveAnalysisActivity.class;
			break;
		case R.id.main_box_analysis:
			screen = BoxAnalysisActivity.class;
			break;
		case R.id.main_transfers:
			screen = UploadDownloadActivity.class;
			break;
		case R.id.main_settings:
			screen = PrefsActivity.class;
			break;
		}
		startActivity(new Intent(this, screen));
		// overridePendingTransition must follow startActivity to replace the default animation of
		// that transition.
		overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
	}
}
