/*
 * Drives the OneDrive manager, OneDrive analysis and search screens under Robolectric against a
 * local folder tree. The tree lives under a temporary directory that the filemanager.clouds
 * property points to. setUp builds it fresh for each test: docs holding photo.png and notes.txt,
 * an empty music folder, and a.txt at the root. Tests that use OneDrive call connect first, then
 * open a screen from the main screen and act through its list, select menu and clipboard. Results
 * are checked on the disk tree and on what the screens show. Every step that depends on background
 * work is awaited with TestSupport.waitFor.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.answer;
import static ibnn.file.manager.managefiles.TestSupport.clickItem;
import static ibnn.file.manager.managefiles.TestSupport.main;
import static ibnn.file.manager.managefiles.TestSupport.next;
import static ibnn.file.manager.managefiles.TestSupport.paste;
import static ibnn.file.manager.managefiles.TestSupport.pick;
import static ibnn.file.manager.managefiles.TestSupport.row;
import static ibnn.file.manager.managefiles.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.MainActivity;
import app.file.manager.PrefsActivity;
import app.file.manager.R;
import cloud.LocalCloudServer;

@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();
	private File oneDrive;
	/**
	 * 30000 zero bytes with byte 7 set to 7, so a copy that drops or shifts data fails the
	 * assertArrayEquals checks.
	 */
	private final byte[] photo = new byte[30000];

	@Before
	public void setUp() throws Exception {
		// The onedrive folder made next under this root is what the OneDrive screens list, as each
		// test's file checks show.
		System.setProperty("filemanager.clouds", clouds.getRoot().getPath());
		oneDrive = clouds.newFolder("onedrive");
		new File(oneDrive, "docs").mkdir();
		new File(oneDrive, "music").mkdir();
		photo[7] = 7;
		Files.write(Paths.get(oneDrive.getPath(), "docs", "photo.png"), photo);
		Files.write(Paths.get(oneDrive.getPath(), "docs", "notes.txt"), "hello".getBytes());
		// a.txt sits at the root beside the two folders, so the cut tests can move it into music.
		Files.write(Paths.get(oneDrive.getPath(), "a.txt"), new byte[1000]);
	}

	/**
	 * Opens the preferences screen with the cloud extra set to 2 and runs it through setup; every
	 * test here except notConnectedAsksToConnect calls it before opening a OneDrive screen.
	 */
	private static void connect() {
		Robolectric.buildActivity(PrefsActivity.class, new Intent().putExtra("cloud", 2)).setup();
	}

	// waits until the screen's list shows the row named name, and gives its position
	private static int at(Activity screen, String name) throws Exception {
		ListView list = list(screen);
		// The list may be hidden or empty while a listing loads, so both visibility and the row
		// are awaited; the position is then looked up again on the list as it stands after the
		// wait.
		waitFor(() -> list.getVisibility() == View.VISIBLE && row(list, name) >= 0);
		return row(list, name);
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.folder_file_lock_list);
	}

	private static void open(Activity screen, String name) throws Exception {
		clickItem(list(screen), at(screen, name));
	}

	/**
	 * Waits for the row first, because pick long-presses whatever position row returns, and that
	 * is -1 while the list is still loading.
	 */
	private static void menu(Activity screen, String name, int item) throws Exception {
		at(screen, name);
		pick(screen, list(screen), name, item);
	}

	// confirms the delete overlay and waits until the file is gone
	private static void confirmDelete(Activity screen, File file) throws Exception {
		// The confirm button exists only once the overlay shows; the file wait then covers the
		// delete finishing after the click.
		waitFor(() -> screen.findViewById(R.id.button1) != null);
		screen.findViewById(R.id.button1).performClick();
		waitFor(() -> !file.exists());
	}

	// the downloaded image opens in the viewer; the progress dialog moved
	private void assertOpenedPhoto(Activity screen) throws Exception {
		// The download ends after the click, so the start of the viewer is awaited; the file at
		// AppState.currentPath must then hold the photo's exact bytes.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertTrue(next(screen) instanceof ImageDetailActivity);
		assertArrayEquals(photo, Files.readAllBytes(Paths.get(AppState.currentPath)));
		assertTrue(((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar2)).getProgress() > 0);
	}

	@Test
	public void quotaShowsOnTheMainScreen() throws Exception {
		// Port 0 lets the server choose a free port, which start returns; the finally stops the
		// server even when the wait times out.
		int port = LocalCloudServer.start(0);
		try {
			connect();
			// The API address is set after connect and before the main screen is built; the test
			// passes once the space text holds the ' / ' separator.
			AppHelper.setStringPreference(RuntimeEnvironment.getApplication(), "onedrive_api_url", "http://127.0.0.1:" + port + "/v5.0/");
			TextView space = (TextView) main().findViewById(R.id.onedrive_text_space);
			waitFor(() -> space.getText().toString().contains(" / "));
		} finally {
			LocalCloudServer.stop();
		}
	}

	@Test
	public void managerBrowsesAndOpensAFile() throws Exception {
		connect();
		ManagerOneDriveActivity manager = TestSupport.open(main(), R.id.onedrive);
		open(manager, "docs");
		open(manager, "photo.png");
		assertOpenedPhoto(manager);
	}

	@Test
	public void managerCopiesAndCutsIntoAFolder() throws Exception {
		connect();
		ManagerOneDriveActivity manager = TestSupport.open(main(), R.id.onedrive);
		menu(manager, "docs", R.id.menu_copy);
		open(manager, "music");
		paste(manager, list(manager), "docs");
		// Copy leaves docs in the root: the pasted copy has the full 30000-byte photo and the
		// source photo is still there.
		assertEquals(photo.length, new File(oneDrive, "music/docs/photo.png").length());
		assertTrue(new File(oneDrive, "docs/photo.png").exists());

		// Back returns to the root listing, where a.txt is.
		manager.onBackPressed();
		menu(manager, "a.txt", R.id.menu_cut);
		open(manager, "music");
		paste(manager, list(manager), "a.txt");
		assertTrue(new File(oneDrive, "music/a.txt").exists());
		// Cut, unlike copy, must remove the source once the paste lands.
		assertFalse(new File(oneDrive, "a.txt").exists());
	}

	@Test
	public void managerCopiesAFolderIntoItself() throws Exception {
		connect();
		ManagerOneDriveActivity manager = TestSupport.open(main(), R.id.onedrive);
		menu(manager, "docs", R.id.menu_copy);
		open(manager, "docs");
		paste(manager, list(manager), "docs");
		// Copying docs into itself must copy only what docs held before: docs/docs gets the photo,
		// but the copy does not recurse into docs/docs/docs.
		assertArrayEquals(photo, Files.readAllBytes(Paths.get(oneDrive.getPath(), "docs", "docs", "photo.png")));
		assertFalse(new File(oneDrive, "docs/docs/docs").exists());
	}

	@Test
	public void managerReportsAFailedPasteAndDelete() throws Exception {
		// A different a.txt already in music makes the later paste of the root a.txt collide with
		// it.
		Files.write(Paths.get(oneDrive.getPath(), "music", "a.txt"), "mine".getBytes());
		connect();
		ManagerOneDriveActivity manager = TestSupport.open(main(), R.id.onedrive);
		String failed = manager.getString(R.string.failed);
		menu(manager, "a.txt", R.id.menu_cut);
		open(manager, "music");
		at(manager, "a.txt");
		// Opens the clipboard by hand, waits for its list to get an adapter, then confirms; the
		// collision must end in the failed toast and leave music/a.txt holding 'mine'.
		manager.findViewById(R.id.imageButton3).performClick();
		waitFor(() -> manager.findViewById(R.id.listview1) != null && ((ListView) manager.findViewById(R.id.listview1)).getAdapter() != null);
		manager.findViewById(R.id.button1).performClick();
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals("mine".getBytes(), Files.readAllBytes(Paths.get(oneDrive.getPath(), "music", "a.txt")));

		// Clears the earlier failed toast so the next wait can only pass on the delete's own
		// toast.
		ShadowToast.reset();
		menu(manager, "a.txt", R.id.menu_delete);
		waitFor(() -> manager.findViewById(R.id.button1) != null);
		// The file is removed from disk after the overlay shows, so the confirmed delete finds
		// nothing and must report failed.
		new File(oneDrive, "music/a.txt").delete();
		manager.findViewById(R.id.button1).performClick();
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void managerDeletesAndCreatesFolders() throws Exception {
		connect();
		ManagerOneDriveActivity manager = TestSupport.open(main(), R.id.onedrive);
		menu(manager, "docs", R.id.menu_delete);
		confirmDelete(manager, new File(oneDrive, "docs"));

		// The button opens a name dialog; answer types 'new' and confirms, and the folder must
		// show in the list and exist on disk.
		manager.findViewById(R.id.imageButton4).performClick();
		answer("new");
		at(manager, "new");
		assertTrue(new File(oneDrive, "new").isDirectory());
	}

	@Test
	public void analysisShowsSharesAndDrillsDown() throws Exception {
		connect();
		OneDriveAnalysisActivity analysis = TestSupport.open(main(), R.id.main_onedrive_analysis);
		int docs = at(analysis, "docs");
		// docs holds 30005 of the tree's 31005 bytes (photo 30000 plus notes 5, a.txt 1000, music
		// empty): 30005 / 31005 = 0.96775, shown as 96.8%.
		TextView share = (TextView) list(analysis).getAdapter().getView(docs, null, null).findViewById(R.id.description);
		assertTrue(share.getText().toString(), share.getText().toString().startsWith("96.8% | "));
		open(analysis, "docs");
		open(analysis, "photo.png");
		assertOpenedPhoto(analysis);
	}

	@Test
	public void analysisCreatesAFolder() throws Exception {
		connect();
		OneDriveAnalysisActivity analysis = TestSupport.open(main(), R.id.main_onedrive_analysis);
		at(analysis, "docs");
		// Unlike the storage analysis screen, this one shows the new-folder button.
		assertTrue(analysis.findViewById(R.id.imageButton4).isShown());
		analysis.findViewById(R.id.imageButton4).performClick();
		answer("new");
		at(analysis, "new");
		assertTrue(new File(oneDrive, "new").isDirectory());
	}

	@Test
	public void analysisCutsPastesAndDeletes() throws Exception {
		connect();
		OneDriveAnalysisActivity analysis = TestSupport.open(main(), R.id.main_onedrive_analysis);
		menu(analysis, "a.txt", R.id.menu_cut);
		open(analysis, "music");
		paste(analysis, list(analysis), "a.txt");
		assertTrue(new File(oneDrive, "music/a.txt").exists());
		assertFalse(new File(oneDrive, "a.txt").exists());

		// After the paste the list shows music, so this a.txt is music/a.txt.
		menu(analysis, "a.txt", R.id.menu_delete);
		confirmDelete(analysis, new File(oneDrive, "music/a.txt"));
	}

	@Test
	public void searchFindsOpensAndDeletes() throws Exception {
		connect();
		SearchActivity search = TestSupport.open(main(), R.id.main_search);
		Spinner source = (Spinner) search.findViewById(R.id.spinner1);
		// Chooses the spinner entry third from the end as the search source; the results must then
		// include the OneDrive files photo.png and notes.txt.
		source.setSelection(source.getAdapter().getCount() - 3);
		((EditText) search.findViewById(R.id.editText1)).setText("o");
		SearchResultActivity results = TestSupport.open(search, R.id.button1);
		open(results, "photo.png");
		assertOpenedPhoto(results);

		menu(results, "notes.txt", R.id.menu_delete);
		// Deleting from the results removes the file from the docs folder of the OneDrive tree.
		confirmDelete(results, new File(oneDrive, "docs/notes.txt"));
	}

	@Test
	public void notConnectedAsksToConnect() throws Exception {
		// No connect call here, so the OneDrive button must show a dialog whose message starts
		// with the OneDrive name, and opening the analysis screen must give a 'Not Connected'
		// toast.
		MainActivity main = main();
		main.findViewById(R.id.onedrive).performClick();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dMessage);
		assertTrue(message.getText().toString().startsWith(main.getString(R.string.onedrive)));

		TestSupport.open(main, R.id.main_onedrive_analysis);
		waitFor(() -> "Not Connected".equals(ShadowToast.getTextOfLatestToast()));
	}
}
