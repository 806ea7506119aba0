/*
 * Drives the cloud drive screens under Robolectric against a LocalCloudServer whose files sit in a
 * per-test temporary folder, so each test can seed or inspect the cloud side with plain file I/O.
 * startServer points the server at that folder, stores the server URL and a username as
 * preferences, and seeds docs/note.txt; stopServer shuts the server down after every test. Tests
 * open the manager from the main screen and act through list rows, item menus and dialogs. Because
 * listings and operations finish asynchronously, each step waits for its result before the test
 * checks both the on-screen list and the files under drive.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.clickItem;
import static ibnn.file.manager.managefiles.TestSupport.answer;
import static ibnn.file.manager.managefiles.TestSupport.idle;
import static ibnn.file.manager.managefiles.TestSupport.main;
import static ibnn.file.manager.managefiles.TestSupport.open;
import static ibnn.file.manager.managefiles.TestSupport.paste;
import static ibnn.file.manager.managefiles.TestSupport.pick;
import static ibnn.file.manager.managefiles.TestSupport.row;
import static ibnn.file.manager.managefiles.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.file.manager.AppHelper;
import app.file.manager.MainActivity;
import app.file.manager.PrefsActivity;
import app.file.manager.R;
import cloud.LocalCloudServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();
	/**
	 * Server-side root of the drive; files created or checked here are what the app lists and
	 * changes.
	 */
	private File drive;

	@Before
	public void startServer() throws Exception {
		// Set before the server starts so its storage lands under the temporary folder, the same
		// root the drive folder below is created in.
		System.setProperty("filemanager.clouds", clouds.getRoot().getPath());
		Context c = RuntimeEnvironment.getApplication();
		// start returns the port that completes the loopback root URL the app reads from
		// preferences.
		AppHelper.setStringPreference(c, "google_drive_root_url", "http://127.0.0.1:" + LocalCloudServer.start(0) + "/");
		// With a username set, tapping the tile opens the manager;
		// notConnectedTileLeadsToTheConnect clears it to reach the connect path instead.
		AppHelper.setStringPreference(c, "google_drive_username", "user@example.com");
		drive = new File(clouds.getRoot(), "googledrive");
		new File(drive, "docs").mkdir();
		// note.txt holds five bytes, which is the used figure the quota test expects.
		Files.write(new File(drive, "docs/note.txt").toPath(), "hello".getBytes());
	}

	@After
	public void stopServer() {
		LocalCloudServer.stop();
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.folder_file_lock_list);
	}

	private static void enter(Activity a, String name) {
		clickItem(list(a), row(list(a), name));
	}

	private ManagerGoogleDriveActivity manager() throws Exception {
		ManagerGoogleDriveActivity a = open(main(), R.id.google_drive);
		// The root loads asynchronously, so returning only after docs is listed keeps callers from
		// acting on an empty list.
		waitFor(() -> row(list(a), "docs") >= 0);
		return a;
	}

	@Test
	public void quotaShowsOnTheMainScreen() throws Exception {
		TextView space = main().findViewById(R.id.google_drive_text_space);
		waitFor(() -> space.getText().toString().contains(" / "));
		// Expected text is used / total: the 5 bytes of note.txt over the total space of the disk
		// holding the drive folder, both formatted with the same pattern.
		assertEquals(AppHelper.formatSizeWithPattern(5, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(drive.getTotalSpace(), "#,##0.##"), space.getText().toString());

		// A fresh main screen opened after the server stops must show the no-connection text in
		// place of a quota.
		LocalCloudServer.stop();
		TextView noService = main().findViewById(R.id.google_drive_text_space);
		waitFor(() -> noService.getText().length() > 0);
		assertEquals(noService.getContext().getString(R.string.no_connection), noService.getText().toString());
	}

	@Test
	public void notConnectedTileLeadsToTheConnect() {
		// Without a username, tapping the tile shows a dialog whose button1 starts PrefsActivity
		// with the cloud extra set to 1 rather than the manager.
		AppHelper.setStringPreference(RuntimeEnvironment.getApplication(), "google_drive_username", null);
		MainActivity main = main();
		main.findViewById(R.id.google_drive).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("cloud", 0));
	}

	@Test
	public void browseAndOpenAFile() throws Exception {
		ManagerGoogleDriveActivity a = manager();
		enter(a, "docs");
		waitFor(() -> row(list(a), "note.txt") >= 0);
		enter(a, "note.txt");
		// Opening a file downloads it first, so the viewer intent arrives later; its data path
		// must be a local copy holding the server file's bytes.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals("text/plain", viewer.getType());
		assertEquals("hello", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));
	}

	// cuts or copies name (item menu_cut or menu_copy), goes to folder (null = up) and pastes there
	private static void cutOrCopy(ManagerGoogleDriveActivity a, String name, int item, String folder, String pasted) throws Exception {
		pick(a, list(a), name, item);
		if (folder == null)
			a.onBackPressed();
		else
			enter(a, folder);
		// Pasting before the target folder finishes loading would act on the previous listing.
		waitFor(() -> a.findViewById(R.id.barloading).getVisibility() == View.GONE);
		paste(a, list(a), pasted);
	}

	@Test
	public void copyAndCutPaste() throws Exception {
		ManagerGoogleDriveActivity a = manager();
		enter(a, "docs");
		waitFor(() -> row(list(a), "note.txt") >= 0);
		// Copying from docs to the root must leave both copies in place.
		cutOrCopy(a, "note.txt", R.id.menu_copy, null, "note.txt");
		assertEquals("hello", new String(Files.readAllBytes(new File(drive, "note.txt").toPath())));
		assertTrue(new File(drive, "docs/note.txt").exists());

		// Cutting the root copy back into docs collides with docs/note.txt, so the pasted item is
		// expected as note (1).txt and the root copy must be gone.
		cutOrCopy(a, "note.txt", R.id.menu_cut, "docs", "note (1).txt");
		assertFalse(new File(drive, "note.txt").exists());
		assertEquals("hello", new String(Files.readAllBytes(new File(drive, "docs/note (1).txt").toPath())));
	}

	@Test
	public void failedCutPasteKeepsTheOriginal() throws Exception {
		new File(drive, "music").mkdir();
		ManagerGoogleDriveActivity a = manager();
		enter(a, "docs");
		waitFor(() -> row(list(a), "note.txt") >= 0);
		pick(a, list(a), "note.txt", R.id.menu_cut);
		a.onBackPressed();
		waitFor(() -> row(list(a), "music") >= 0);
		enter(a, "music");
		waitFor(() -> a.findViewById(R.id.barloading).getVisibility() == View.GONE);
		// the folder goes away elsewhere: the copy into it fails
		new File(drive, "music").delete();
		// imageButton3 starts the paste; its confirmation list is ready once its adapter is set,
		// and button1 confirms.
		a.findViewById(R.id.imageButton3).performClick();
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> a.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		// A cut whose copy fails must leave the source untouched.
		assertEquals("hello", new String(Files.readAllBytes(new File(drive, "docs/note.txt").toPath())));
	}

	@Test
	public void newFolderRenameAndDelete() throws Exception {
		ManagerGoogleDriveActivity a = manager();
		// imageButton4 prompts for a folder name, answered with music.
		a.findViewById(R.id.imageButton4).performClick();
		answer("music");
		waitFor(() -> row(list(a), "music") >= 0);
		assertTrue(new File(drive, "music").isDirectory());

		pick(a, list(a), "music", R.id.menu_rename);
		answer("songs");
		waitFor(() -> row(list(a), "songs") >= 0);
		assertTrue(new File(drive, "songs").isDirectory());

		// Delete asks for confirmation in a list dialog; docs goes only after button1, and songs
		// must still be listed afterwards.
		pick(a, list(a), "docs", R.id.menu_delete);
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> row(list(a), "docs") < 0 && row(list(a), "songs") >= 0);
		assertFalse(new File(drive, "docs").exists());
	}

	@Test
	public void searchAndActOnResults() throws Exception {
		// A second match at the root, so the search must cover more than one folder.
		Files.write(new File(drive, "notes.jpg").toPath(), "jpg".getBytes());
		SearchActivity search = open(main(), R.id.main_search);
		Spinner source = search.findViewById(R.id.spinner1);
		// Selects the spinner entry four from the end as the search source.
		source.setSelection(source.getAdapter().getCount() - 4);
		idle();
		((EditText) search.findViewById(R.id.editText1)).setText("note");
		SearchResultActivity result = open(search, R.id.button1);
		ListView list = result.findViewById(R.id.folder_file_lock_list);
		// Exactly two results: docs/note.txt and the root notes.jpg.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(row(list, "note.txt") >= 0 && row(list, "notes.jpg") >= 0);

		clickItem(list, row(list, "note.txt"));
		waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
		assertEquals("hello", new String(Files.readAllBytes(new File(shadowOf(result).getNextStartedActivity().getData().getPath()).toPath())));

		// Renaming a search result renames it inside its own folder, docs.
		pick(result, list, "note.txt", R.id.menu_rename);
		answer("memo.txt");
		waitFor(() -> row(list, "memo.txt") >= 0);
		assertTrue(new File(drive, "docs/memo.txt").exists());

		// Deleting from the results also needs confirmation, and the row must leave the result
		// list as well as the server.
		pick(result, list, "notes.jpg", R.id.menu_delete);
		waitFor(() -> result.findViewById(R.id.listview1) != null && ((ListView) result.findViewById(R.id.listview1)).getAdapter() != null);
		result.findViewById(R.id.button1).performClick();
		waitFor(() -> !new File(drive, "notes.jpg").exists() && row(list, "notes.jpg") < 0);
	}
}
