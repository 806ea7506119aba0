/*
 * Tests copies between the storage and the cloud folders kept under a temporary directory. A row
 * is selected in a browser screen and its copy entry chosen. A destination is then picked in
 * PickFolder, and UploadDownloadActivity is built from the picker's intent. run drives the
 * UploadDownloadService that the screen started until it stops itself, and returns the message
 * text of the dialogs shown, which tests search for success or failure text. Setup fills the
 * listed account preferences and points google_drive_root_url at a LocalCloudServer, which the
 * @After method stops.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.file.manager.AppHelper;
import app.file.manager.NotificationHelper;
import app.file.manager.R;
import cloud.LocalCloudServer;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void connect() throws Exception {
		System.setProperty("filemanager.clouds", clouds.getRoot().getPath());
		String[] prefs = { "google_drive_username", "onedrive_owner_name", "dropbox_connected_name", "dropbox_access_token",
				"box_owner_name", "box_access_token", "box_refresh_token" };
		for (String key : prefs)
			AppHelper.setStringPreference(app, key, "user");
		AppHelper.setStringPreference(app, "onedrive_root_folder_id", "me/skydrive");
		// Port 0 makes the server choose a free port; start returns it and the URL embeds it.
		AppHelper.setStringPreference(app, "google_drive_root_url", "http://127.0.0.1:" + LocalCloudServer.start(0) + "/");
		// box/Photos/p.jpg and the storage Download folder are the source and target of the Box
		// tests.
		write(cloud("box/Photos/p.jpg"), "p");
		file("Download").mkdir();
	}

	@After
	public void stop() {
		LocalCloudServer.stop();
	}

	private File cloud(String path) {
		File f = new File(clouds.getRoot(), path);
		f.getParentFile().mkdirs();
		return f;
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Matches the text of a row's name view or, for rows without one, the adapter item itself,
	 * which must then equal the name; gives -1 when the list has no adapter or no match.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
			if (name.equals(v == null ? list.getAdapter().getItem(i) : ((TextView) v).getText().toString()))
				return i;
		}
		return -1;
	}

	// selects the row in the browser and clicks the copy entry of its menu
	private static void copy(Activity browser, String name, int menuId) throws Exception {
		ListView list = browser.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> row(list, name) >= 0);
		longClickItem(list, row(list, name));
		// Reflection lets one helper open the select menu on any browser class that has a public
		// OnClickShowMenu(View); it is called with a null view.
		browser.getClass().getMethod("OnClickShowMenu", View.class).invoke(browser, (View) null);
		browser.findViewById(menuId).performClick();
	}

	// picks the destination folder in PickFolder and starts the transfer screen
	private static ActivityController<UploadDownloadActivity> pick(Activity from, String... path) throws Exception {
		idle();
		// The picker is built from the intent the browser started.
		PickFolder picker = Robolectric.buildActivity(PickFolder.class, shadowOf(from).getNextStartedActivity()).setup().get();
		ListView list = picker.findViewById(R.id.listview1);
		TextView title = picker.findViewById(R.id.titletext);
		// The title is empty until the picker shows its first folder.
		waitFor(() -> title.length() > 0);
		for (String name : path) {
			// The expected title is built before the click: a title T must become T/name, so each
			// path entry is one level deeper than the last.
			String folder = title.getText() + "/" + name;
			waitFor(() -> row(list, name) >= 0);
			clickItem(list, row(list, name));
			waitFor(() -> title.getText().toString().equals(folder));
		}
		// Confirming makes the picker start the transfer screen; its controller is returned so run
		// can pause and stop it.
		picker.findViewById(R.id.button1).performClick();
		return Robolectric.buildActivity(UploadDownloadActivity.class, shadowOf(picker).getNextStartedActivity()).setup();
	}

	// runs the service the screen started until it ends; returns the summary the screen shows
	private String run(ActivityController<UploadDownloadActivity> screen, boolean background) throws Exception {
		// Clears earlier dialogs so the summary holds only what this run shows.
		ShadowDialog.reset();
		// The service comes from the intent the transfer screen sent; startCommand with flags 0
		// and start id 1 begins the work.
		ServiceController<UploadDownloadService> service = Robolectric.buildService(UploadDownloadService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// The run counts as done once the service has called stopSelf.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		if (background)
			screen.pause().stop();
		service.destroy();
		idle();
		String summary = "";
		// Dialogs with the standard message view add their text in the order shown; the others are
		// skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(android.R.id.message) != null)
				summary += ((TextView) d.findViewById(android.R.id.message)).getText();
		return summary;
	}

	@Test
	public void localFolderGoesToOneDriveWithProgressAndSummary() throws Exception {
		write(file("Docs/Sub/b.txt"), "b");
		cloud("onedrive/Backup").mkdir();
		ManagerSdCardActivity sd = open(main(), R.id.sdcard_1);
		copy(sd, "Docs", R.id.menu_copy_to_cloud);
		// Item 1 of the cloud list sends the copy into the onedrive folder, as the file check
		// below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ActivityController<UploadDownloadActivity> screen = pick(sd, "Backup");
		assertTrue(run(screen, false).contains(app.getString(R.string.completed_successfully)));
		assertEquals("b", read(cloud("onedrive/Backup/Docs/Sub/b.txt")));
		// The screen's heading names OneDrive as the upload target.
		assertEquals(app.getString(R.string.uploading_to) + " OneDrive ...", ((TextView) screen.get().findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void boxFolderGoesToTheSdCard() throws Exception {
		ManagerBoxActivity box = open(main(), R.id.box);
		copy(box, "Photos", R.id.menu_copy_1);
		run(pick(box, "Download"), false);
		assertEquals("p", read(file("Download/Photos/p.jpg")));
	}

	@Test
	public void unwritableFolderFailsIntoTheSummary() throws Exception {
		ManagerBoxActivity box = open(main(), R.id.box);
		copy(box, "Photos", R.id.menu_copy_1);
		ActivityController<UploadDownloadActivity> screen = pick(box, "Download");
		// Download is replaced by a plain file after it was picked, so writing Photos into it
		// fails: the summary must say failed, and no Photos may exist.
		file("Download").delete();
		file("Download").createNewFile();
		assertTrue(run(screen, false).contains(app.getString(R.string.failed)));
		assertFalse(file("Download/Photos").exists());

		write(file("a.txt"), "a");
		cloud("googledrive/Gone").mkdir();
		ManagerSdCardActivity sd = open(main(), R.id.sdcard_1);
		copy(sd, "a.txt", R.id.menu_copy_to_cloud);
		// Item 0 targets the googledrive folder; Gone is deleted after the pick, so the upload
		// must fail and the summary must name a.txt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		screen = pick(sd, "Gone");
		cloud("googledrive/Gone").delete();
		String summary = run(screen, false);
		assertTrue(summary, summary.contains(app.getString(R.string.failed)) && summary.contains("a.txt"));
	}

	@Test
	public void driveFolderGoesToDropboxInTheBackgroundAndTheNotificationShowsTheSummary() throws Exception {
		write(cloud("googledrive/docs/note.txt"), "hello");
		cloud("dropbox/Inbox").mkdir();
		ManagerGoogleDriveActivity drive = open(main(), R.id.google_drive);
		copy(drive, "docs", R.id.menu_copy_3);
		run(pick(drive, "Inbox"), true);
		assertEquals("hello", read(cloud("dropbox/Inbox/docs/note.txt")));

		// With the screen stopped, the result shows in notification 1; its content intent reopens
		// a transfer screen that must stay open, start no new service and show the success
		// summary.
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		Intent reopen = shadowOf(done.contentIntent).getSavedIntent();
		ShadowDialog.reset();
		ActivityController<UploadDownloadActivity> screen = Robolectric.buildActivity(UploadDownloadActivity.class, reopen).setup();
		assertFalse(screen.get().isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		String summary = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(summary, summary.contains(app.getString(R.string.completed_successfully)));
	}

	@Test
	public void theNotificationShowsOnDevicesBeforeHoneycombToo() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is 10 only for the show call and is restored in finally, so later tests see the
		// real value.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			new NotificationHelper(app).show("done", "File Manager", "done", 1);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// Exactly one notification must be posted at that SDK level.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
