/*
 * Runs the Box browser, the Box analysis screen and search against files under a temporary folder
 * named by the filemanager.clouds system property, and checks the results both on screen and on
 * disk. Before each test the box folder gets docs/note.txt, readme.txt and an empty music folder.
 * connected() then builds the settings screen with cloud 4 before returning a fresh main screen,
 * and each test opens a tile from that screen. Helpers open a tile and wait for its first listing,
 * enter folders, open files through the progress dialog and read the latest toast. The toast is
 * how failed copies, cuts and deletes are checked, along with the files those operations must
 * leave as they were.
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
public class BoxTest {

	/**
	 * The rule gives each test a fresh folder and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();
	private File box;
	// sixteen download buffers: the progress bar moves on the way
	private final byte[] note = new byte[16 * 8192];
	/**
	 * A third of note's size (131072 / 3 = 43690 bytes). It is left all zero, unlike note, so the
	 * two files' contents can be told apart.
	 */
	private final byte[] readme = new byte[16 * 8192 / 3];

	@Before
	public void makeAccount() throws Exception {
		// The property must be set before any screen opens, since the screens look up their files
		// through it.
		System.setProperty("filemanager.clouds", clouds.getRoot().getPath());
		box = new File(clouds.getRoot(), "box");
		new File(box, "docs").mkdirs();
		new File(box, "music").mkdirs();
		Arrays.fill(note, (byte) 'a');
		Files.write(new File(box, "docs/note.txt").toPath(), note);
		Files.write(new File(box, "readme.txt").toPath(), readme);
	}

	// connects as the settings screen that the not-connected dialog opens does
	private static MainActivity connected() {
		// Cloud 4 is the number that the main screen's Box dialog passes, as
		// quotaShowsOnceConnected checks. The settings activity is built only for what its setup
		// does, and a new main screen is returned.
		Robolectric.buildActivity(PrefsActivity.class, new Intent().putExtra("cloud", 4)).setup();
		return main();
	}

	private static ListView list(android.app.Activity a) {
		return a.findViewById(R.id.folder_file_lock_list);
	}

	/**
	 * Opens the given tile on a connected main screen and waits until the root listing shows docs,
	 * so the caller starts with rows loaded.
	 */
	private static <T extends android.app.Activity> T screen(int tile) throws Exception {
		T a = open(connected(), tile);
		waitFor(() -> row(list(a), "docs") >= 0);
		return a;
	}

	/**
	 * Listings arrive after the click, so this waits for a row known to be inside the folder.
	 */
	private static void enter(android.app.Activity a, String folder, String shows) throws Exception {
		clickItem(list(a), row(list(a), folder));
		waitFor(() -> row(list(a), shows) >= 0);
	}

	/**
	 * True when the latest toast's text equals the given string resource.
	 */
	private static boolean told(android.app.Activity a, int message) {
		return a.getString(message).equals(ShadowToast.getTextOfLatestToast());
	}

	// opens the file row: downloaded with progress, then shown in the viewer
	private static byte[] openFile(android.app.Activity a, String name) throws Exception {
		clickItem(list(a), row(list(a), name));
		// The bar is taken before the viewer starts. Once an activity has started, the bar must
		// have moved, which is why the files span several buffers.
		ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.progressBar2);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(bar.getProgress() > 0);
		return Files.readAllBytes(new File(shadowOf(a).getNextStartedActivity().getData().getPath()).toPath());
	}

	@Test
	public void quotaShowsOnceConnected() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.box).performClick();
		// Without a connection the tile shows a dialog whose button1 starts the settings screen
		// with cloud 4.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("cloud", 0));
		TextView space = connected().findViewById(R.id.box_text_space);
		waitFor(() -> space.getText().length() > 0);
		// Used space is the total of both files, 131072 + 43690 = 174762 bytes, shown next to the
		// folder's total space with the same size pattern.
		long used = note.length + readme.length;
		assertEquals(AppHelper.formatSizeWithPattern(used, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(box.getTotalSpace(), "#,##0.##"), space.getText().toString());
	}

	@Test
	public void browseAndOpenWithProgress() throws Exception {
		ManagerBoxActivity a = screen(R.id.box);
		enter(a, "docs", "note.txt");
		assertArrayEquals(note, openFile(a, "note.txt"));
	}

	@Test
	public void copyAndCutPaste() throws Exception {
		ManagerBoxActivity a = screen(R.id.box);
		// Copying docs and pasting inside music brings the whole folder across, so
		// music/docs/note.txt appears.
		pick(a, list(a), "docs", R.id.menu_copy);
		clickItem(list(a), row(list(a), "music"));
		paste(a, list(a), "docs");
		assertArrayEquals(note, Files.readAllBytes(new File(box, "music/docs/note.txt").toPath()));

		enter(a, "docs", "note.txt");
		pick(a, list(a), "note.txt", R.id.menu_cut);
		// Two backs go from music/docs up to the root, where the cut note is pasted.
		a.onBackPressed();
		a.onBackPressed();
		waitFor(() -> row(list(a), "music") >= 0);
		paste(a, list(a), "note.txt");
		// The cut removes the source in music/docs, and the root receives the file.
		assertFalse(new File(box, "music/docs/note.txt").exists());
		assertArrayEquals(note, Files.readAllBytes(new File(box, "note.txt").toPath()));

		// a cut whose copy fails (the name is taken) keeps its original
		Files.write(new File(box, "docs/readme.txt").toPath(), note);
		enter(a, "docs", "readme.txt");
		pick(a, list(a), "readme.txt", R.id.menu_cut);
		a.onBackPressed();
		waitFor(() -> row(list(a), "music") >= 0);
		// Pasting in the root meets the existing readme.txt, so both files must keep their own
		// bytes and a failed toast must show.
		paste(a, list(a), "readme.txt");
		assertArrayEquals(note, Files.readAllBytes(new File(box, "docs/readme.txt").toPath()));
		assertArrayEquals(readme, Files.readAllBytes(new File(box, "readme.txt").toPath()));
		assertTrue(told(a, R.string.failed));

		// so is a copy whose name is taken
		pick(a, list(a), "readme.txt", R.id.menu_copy);
		// The copied root readme.txt meets docs/readme.txt when pasted there, so this paste fails
		// too.
		enter(a, "docs", "readme.txt");
		paste(a, list(a), "readme.txt");
		assertTrue(told(a, R.string.failed));
	}

	@Test
	public void cutAfterCopyTakesOnlyTheCut() throws Exception {
		ManagerBoxActivity a = screen(R.id.box);
		// A copy followed by a cut: the paste must move only music, leaving readme.txt in the root
		// and none in docs.
		pick(a, list(a), "readme.txt", R.id.menu_copy);
		pick(a, list(a), "music", R.id.menu_cut);
		enter(a, "docs", "note.txt");
		paste(a, list(a), "music");
		assertTrue(new File(box, "readme.txt").exists());
		assertFalse(new File(box, "docs/readme.txt").exists());
	}

	@Test
	public void opensAfterCopyTo() throws Exception {
		ManagerBoxActivity a = screen(R.id.box);
		enter(a, "docs", "note.txt");
		// Copy-to starts the folder picker, and afterwards the same row must still open normally.
		pick(a, list(a), "note.txt", R.id.menu_copy_1);
		assertEquals(PickFolder.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertArrayEquals(note, openFile(a, "note.txt"));
	}

	@Test
	public void newFolderRenameAndDelete() throws Exception {
		ManagerBoxActivity a = screen(R.id.box);
		// imageButton4 asks for a new folder name, and answer() gives it one.
		a.findViewById(R.id.imageButton4).performClick();
		answer("photos");
		waitFor(() -> row(list(a), "photos") >= 0);
		assertTrue(new File(box, "photos").isDirectory());

		pick(a, list(a), "photos", R.id.menu_rename);
		answer("pictures");
		waitFor(() -> row(list(a), "pictures") >= 0);
		assertTrue(new File(box, "pictures").isDirectory());

		pick(a, list(a), "docs", R.id.menu_delete);
		// The delete confirmation counts as shown once its listview1 has an adapter; button1 then
		// confirms it.
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> row(list(a), "docs") < 0 && row(list(a), "pictures") >= 0);
		assertFalse(new File(box, "docs").exists());

		// a delete that fails (the file went meanwhile) is told
		pick(a, list(a), "readme.txt", R.id.menu_delete);
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		// The file is removed before confirming, so the delete must fail and be told, while the
		// row still leaves the list.
		new File(box, "readme.txt").delete();
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> row(list(a), "readme.txt") < 0 && row(list(a), "pictures") >= 0);
		assertTrue(told(a, R.string.failed));
	}

	@Test
	public void analysisShowsSharesAndOpens() throws Exception {
		BoxAnalysisActivity a = screen(R.id.main_box_analysis);
		TextView docs = list(a).getAdapter().getView(row(list(a), "docs"), null, list(a)).findViewById(R.id.description);
		// docs holds note.txt, 131072 of the 174762 bytes, so its row starts with 75.0% and 128
		// KB.
		assertTrue(docs.getText().toString(), docs.getText().toString().startsWith("75.0% | 128 KB | "));
		enter(a, "docs", "note.txt");
		assertArrayEquals(note, openFile(a, "note.txt"));
	}

	@Test
	public void analysisCreatesAFolder() throws Exception {
		BoxAnalysisActivity a = screen(R.id.main_box_analysis);
		// The new-folder button must be visible at the analysis screen's root.
		assertTrue(a.findViewById(R.id.imageButton4).isShown());
		a.findViewById(R.id.imageButton4).performClick();
		answer("photos");
		waitFor(() -> row(list(a), "photos") >= 0);
		assertTrue(new File(box, "photos").isDirectory());

		// inside a folder, that folder is shown again
		enter(a, "docs", "note.txt");
		// Inside docs, the new folder is made in docs and shows in the refreshed docs listing.
		a.findViewById(R.id.imageButton4).performClick();
		answer("trips");
		waitFor(() -> row(list(a), "trips") >= 0);
		assertTrue(new File(box, "docs/trips").isDirectory());
	}

	@Test
	public void analysisCutPasteAndDelete() throws Exception {
		BoxAnalysisActivity a = screen(R.id.main_box_analysis);
		pick(a, list(a), "readme.txt", R.id.menu_cut);
		clickItem(list(a), row(list(a), "music"));
		// Pasting the cut readme.txt inside music removes the root file and leaves the same bytes
		// in music/readme.txt.
		paste(a, list(a), "readme.txt");
		assertFalse(new File(box, "readme.txt").exists());
		assertArrayEquals(readme, Files.readAllBytes(new File(box, "music/readme.txt").toPath()));

		pick(a, list(a), "readme.txt", R.id.menu_delete);
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		a.findViewById(R.id.button1).performClick();
		// The delete runs inside music, where the pasted file now is.
		waitFor(() -> row(list(a), "readme.txt") < 0);
		assertFalse(new File(box, "music/readme.txt").exists());
	}

	@Test
	public void analysisFailuresAreTold() throws Exception {
		// a cut whose copy fails (the name is taken) keeps its original
		Files.write(new File(box, "music/readme.txt").toPath(), note);
		BoxAnalysisActivity a = screen(R.id.main_box_analysis);
		pick(a, list(a), "readme.txt", R.id.menu_cut);
		enter(a, "music", "readme.txt");
		// music already holds a readme.txt, so the paste fails and the root file keeps its bytes.
		paste(a, list(a), "readme.txt");
		assertArrayEquals(readme, Files.readAllBytes(new File(box, "readme.txt").toPath()));
		assertTrue(told(a, R.string.failed));

		pick(a, list(a), "readme.txt", R.id.menu_copy);
		// Copying back from music into the root meets the root readme.txt and fails as well.
		a.onBackPressed();
		waitFor(() -> row(list(a), "music") >= 0);
		paste(a, list(a), "readme.txt");
		assertArrayEquals(readme, Files.readAllBytes(new File(box, "readme.txt").toPath()));
		assertTrue(told(a, R.string.failed));

		pick(a, list(a), "readme.txt", R.id.menu_delete);
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		// As in the browser test, the file goes before the confirmation, so the delete must be
		// told as failed.
		new File(box, "readme.txt").delete();
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> row(list(a), "readme.txt") < 0 && row(list(a), "music") >= 0);
		assertTrue(told(a, R.string.failed));
	}

	@Test
	public void searchAndActOnResults() throws Exception {
		// notes.jpg is added so that searching for NOTE finds two files whose names are lower
		// case.
		Files.write(new File(box, "notes.jpg").toPath(), note);
		SearchActivity search = open(connected(), R.id.main_search);
		Spinner source = search.findViewById(R.id.spinner1);
		// The last entry of the source spinner selects Box; the Dropbox test picks the entry
		// before it.
		source.setSelection(source.getAdapter().getCount() - 1);
		idle();
		((EditText) search.findViewById(R.id.editText1)).setText("NOTE");
		// The search button opens the result screen, whose matches include docs/note.txt from
		// below the root.
		SearchResultActivity result = open(search, R.id.button1);
		ListView list = list(result);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(row(list, "note.txt") >= 0 && row(list, "notes.jpg") >= 0);
		assertArrayEquals(note, openFile(result, "note.txt"));

		pick(result, list, "note.txt", R.id.menu_rename);
		answer("memo.txt");
		waitFor(() -> row(list, "memo.txt") >= 0);
		// A rename from the results renames the file inside its own folder, docs.
		assertArrayEquals(note, Files.readAllBytes(new File(box, "docs/memo.txt").toPath()));

		pick(result, list, "notes.jpg", R.id.menu_delete);
		waitFor(() -> result.findViewById(R.id.listview1) != null && ((ListView) result.findViewById(R.id.listview1)).getAdapter() != null);
		result.findViewById(R.id.button1).performClick();
		waitFor(() -> !new File(box, "notes.jpg").exists() && row(list, "notes.jpg") < 0);
	}
}
