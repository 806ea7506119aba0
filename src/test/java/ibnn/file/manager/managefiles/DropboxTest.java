/*
 * Runs the Dropbox browser and search against files under a temporary folder named by the
 * filemanager.clouds system property, and checks the results both on screen and on disk. Before
 * each test the dropbox folder gets docs/note.txt of three buffers. connected() builds the
 * settings screen with cloud 3 before returning a fresh main screen. Helpers open the Dropbox tile
 * and wait for its root listing, enter folders, and read back the file a started viewer points at.
 * Tests cover the quota text, opening with progress, cancelling an open, copy and cut paste, new
 * folder, rename and delete, reported failures, and acting on search results.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.file.manager.AppHelper;
import app.file.manager.MainActivity;
import app.file.manager.PrefsActivity;
import app.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();
	private File dropbox;
	// three download buffers: the progress bar moves on the way
	private final byte[] note = new byte[3 * 8192];

	@Before
	public void makeAccount() throws Exception {
		// The property must be set before any screen opens, since the screens look up their files
		// through it.
		System.setProperty("filemanager.clouds", clouds.getRoot().getPath());
		dropbox = new File(clouds.getRoot(), "dropbox");
		new File(dropbox, "docs").mkdirs();
		Arrays.fill(note, (byte) 'a');
		Files.write(new File(dropbox, "docs/note.txt").toPath(), note);
	}

	// connects as the settings screen that the not-connected dialog opens does
	private static MainActivity connected() {
		// Cloud 3 is the number that the main screen's Dropbox dialog passes, as
		// quotaShowsOnceConnected checks; the settings activity is built only for what its setup
		// does.
		Robolectric.buildActivity(PrefsActivity.class, new Intent().putExtra("cloud", 3)).setup();
		return main();
	}

	private static ListView list(android.app.Activity a) {
		return a.findViewById(R.id.folder_file_lock_list);
	}

	/**
	 * Opens the Dropbox tile on a connected main screen and waits for docs in the root listing.
	 */
	private static ManagerDropboxActivity manager() throws Exception {
		ManagerDropboxActivity a = open(connected(), R.id.dropbox);
		waitFor(() -> row(list(a), "docs") >= 0);
		return a;
	}

	/**
	 * Listings arrive after the click, so this waits for a row known to be inside the folder.
	 */
	private static void enter(ManagerDropboxActivity a, String folder, String shows) throws Exception {
		clickItem(list(a), row(list(a), folder));
		waitFor(() -> row(list(a), shows) >= 0);
	}

	/**
	 * Waits until an activity is started, then returns the bytes of the file that its data path
	 * names.
	 */
	private static byte[] viewed(android.app.Activity a) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return Files.readAllBytes(new File(shadowOf(a).getNextStartedActivity().getData().getPath()).toPath());
	}

	@Test
	public void quotaShowsOnceConnected() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.dropbox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// Without a connection the tile's dialog starts the settings screen with cloud 3.
		assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("cloud", 0));
		TextView space = connected().findViewById(R.id.dropbox_text_space);
		waitFor(() -> space.getText().length() > 0);
		// Used space is note's 3 × 8192 = 24576 bytes, shown next to the folder's total space with
		// the same pattern.
		assertEquals(AppHelper.formatSizeWithPattern(note.length, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(dropbox.getTotalSpace(), "#,##0.##"), space.getText().toString());
	}

	@Test
	public void browseAndOpenWithProgress() throws Exception {
		ManagerDropboxActivity a = manager();
		enter(a, "docs", "note.txt");
		clickItem(list(a), row(list(a), "note.txt"));
		// The bar is taken from the dialog before the download ends and must have moved by the
		// time the viewer starts.
		ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.progressBar2);
		assertArrayEquals(note, viewed(a));
		assertTrue(bar.getProgress() > 0);
	}

	@Test
	public void cancelledOpenShowsNothing() throws Exception {
		ManagerDropboxActivity a = manager();
		enter(a, "docs", "note.txt");
		int pos = row(list(a), "note.txt");
		// The first open is clicked straight on the list and cancelled at once through the
		// dialog's button1.
		list(a).performItemClick(list(a).getAdapter().getView(pos, null, list(a)), pos, pos);
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// the next open runs after the cancelled one and opens only its own file
		clickItem(list(a), pos);
		assertArrayEquals(note, viewed(a));
		// After idling, no second activity may start: the cancelled open shows nothing.
		idle();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void failedPasteAndDeleteAreReported() throws Exception {
		new File(dropbox, "music").mkdir();
		// music/note.txt already exists with other bytes, so copying docs/note.txt into music
		// clashes.
		Files.write(new File(dropbox, "music/note.txt").toPath(), "mine".getBytes());
		ManagerDropboxActivity a = manager();
		String failed = a.getString(R.string.failed);
		enter(a, "docs", "note.txt");
		pick(a, list(a), "note.txt", R.id.menu_copy);
		a.onBackPressed();
		waitFor(() -> row(list(a), "music") >= 0);
		enter(a, "music", "note.txt");
		// imageButton3 starts the paste in the current folder, and its confirmation is accepted
		// with button1.
		a.findViewById(R.id.imageButton3).performClick();
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The failed paste must leave the existing file with its "mine" content.
		assertEquals("mine", new String(Files.readAllBytes(new File(dropbox, "music/note.txt").toPath())));

		// Resetting the toasts makes the next wait see a new failure rather than the paste's.
		ShadowToast.reset();
		pick(a, list(a), "note.txt", R.id.menu_delete);
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		// The file is removed before confirming, so the delete must fail.
		new File(dropbox, "music/note.txt").delete();
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void copyAndCutPaste() throws Exception {
		new File(dropbox, "music").mkdir();
		ManagerDropboxActivity a = manager();
		pick(a, list(a), "docs", R.id.menu_copy);
		clickItem(list(a), row(list(a), "music"));
		// Copying docs and pasting inside music brings the whole folder across as music/docs.
		paste(a, list(a), "docs");
		assertArrayEquals(note, Files.readAllBytes(new File(dropbox, "music/docs/note.txt").toPath()));

		enter(a, "docs", "note.txt");
		pick(a, list(a), "note.txt", R.id.menu_cut);
		a.onBackPressed();
		// Two backs go from music/docs up to the root, where the cut note is pasted, removing the
		// one in music/docs.
		a.onBackPressed();
		waitFor(() -> row(list(a), "music") >= 0);
		paste(a, list(a), "note.txt");
		assertFalse(new File(dropbox, "music/docs/note.txt").exists());
		assertArrayEquals(note, Files.readAllBytes(new File(dropbox, "note.txt").toPath()));
	}

	@Test
	public void newFolderRenameAndDelete() throws Exception {
		ManagerDropboxActivity a = manager();
		// imageButton4 asks for a new folder name, and answer() gives it one.
		a.findViewById(R.id.imageButton4).performClick();
		answer("music");
		waitFor(() -> row(list(a), "music") >= 0);
		assertTrue(new File(dropbox, "music").isDirectory());

		pick(a, list(a), "music", R.id.menu_rename);
		answer("songs");
		waitFor(() -> row(list(a), "songs") >= 0);
		assertTrue(new File(dropbox, "songs").isDirectory());

		pick(a, list(a), "docs", R.id.menu_delete);
		// The delete confirmation counts as shown once its listview1 has an adapter; button1 then
		// confirms it.
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> row(list(a), "docs") < 0 && row(list(a), "songs") >= 0);
		assertFalse(new File(dropbox, "docs").exists());
	}

	@Test
	public void searchAndActOnResults() throws Exception {
		Files.write(new File(dropbox, "notes.jpg").toPath(), note);
		SearchActivity search = open(connected(), R.id.main_search);
		Spinner source = search.findViewById(R.id.spinner1);
		// The spinner's second-to-last entry selects Dropbox as the search source, and NOTE must
		// match both lower-case names.
		source.setSelection(source.getAdapter().getCount() - 2);
		idle();
		((EditText) search.findViewById(R.id.editText1)).setText("NOTE");
		SearchResultActivity result = open(search, R.id.button1);
		ListView list = list(result);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(row(list, "note.txt") >= 0 && row(list, "notes.jpg") >= 0);
		clickItem(list, row(list, "note.txt"));
		assertArrayEquals(note, viewed(result));

		pick(result, list, "note.txt", R.id.menu_rename);
		answer("memo.txt");
		waitFor(() -> row(list, "memo.txt") >= 0);
		// A rename from the results renames the file inside its own folder, docs.
		assertArrayEquals(note, Files.readAllBytes(new File(dropbox, "docs/memo.txt").toPath()));

		pick(result, list, "notes.jpg", R.id.menu_delete);
		waitFor(() -> result.findViewById(R.id.listview1) != null && ((ListView) result.findViewById(R.id.listview1)).getAdapter() != null);
		// The delete must remove notes.jpg from disk and from the result list.
		result.findViewById(R.id.button1).performClick();
		waitFor(() -> !new File(dropbox, "notes.jpg").exists() && row(list, "notes.jpg") < 0);
	}
}
