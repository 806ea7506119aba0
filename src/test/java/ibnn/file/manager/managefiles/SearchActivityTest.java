/*
 * Tests the storage search started from the main screen. Before each test four empty files are
 * made: beach.jpg and notes.txt at the storage root, and beach2.png and beach.mp3 under trip.
 * search sets a query, a file type spinner position and the subfolder checkbox, then opens the
 * results screen. names reads the results back as the FileItem names in list order. Most tests
 * take the shell find path, which stores a findpath preference; under ShadowNoFind no findpath is
 * stored and the search still finds files.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;
import app.file.manager.ShellUtils;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	// a device without a shell find command
	@Implements(ShellUtils.class)
	public static class ShadowNoFind {
		/**
		 * Replaces ShellUtils.runCommand in tests that name this shadow: each command returns an
		 * empty list of output lines.
		 */
		@Implementation
		protected static ArrayList<String> runCommand(String[] cmd) {
			return new ArrayList<String>();
		}
	}

	SearchResultActivity result;
	ListView list;

	@Before
	public void makeTree() throws Exception {
		for (String name : new String[] { "beach.jpg", "notes.txt", "trip/beach2.png", "trip/beach.mp3" })
			file(name).createNewFile();
	}

	// from the main screen: search the storage for the query, file type position, subfolders
	void search(String query, int type, boolean subfolders) throws Exception {
		SearchActivity search = open(main(), R.id.main_search);
		// Lets the search screen finish its startup work on the main looper before the fields are
		// set.
		idle();
		((Spinner) search.findViewById(R.id.spinner2)).setSelection(type);
		((EditText) search.findViewById(R.id.editText1)).setText(query);
		((CheckBox) search.findViewById(R.id.checkBox1)).setChecked(subfolders);
		result = open(search, R.id.button1);
		list = (ListView) result.findViewById(R.id.folder_file_lock_list);
		// The results screen fills its list later, so the adapter is awaited before names reads
		// it.
		waitFor(() -> list.getAdapter() != null);
	}

	String names() {
		String names = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names += ((SearchResultActivity.FileItem) list.getAdapter().getItem(i)).name + " ";
		return names.trim();
	}

	@Test
	public void searchesStorageByNameAndTypeWithFind() throws Exception {
		// An upper-case query still matches lower-case names; type 1 with subfolders finds the jpg
		// and the png under trip but leaves out beach.mp3.
		search("BEACH", 1, true);
		assertEquals("beach.jpg beach2.png", names());
		assertEquals(result.getString(R.string.search_result) + ": 2", ((TextView) result.findViewById(R.id.titletext)).getText().toString());
		assertNotNull(AppHelper.getStringPreference(result, "findpath", null));
	}

	@Test
	public void findUsesTheTypesFromSettingsAndStaysInTheFolderWithoutSubfolders() throws Exception {
		// With images_types set to png, type 1 keeps only beach2.png.
		AppHelper.setStringPreference(main(), "images_types", "png");
		search("beach", 1, true);
		assertEquals("beach2.png", names());
		// Type 0 without subfolders stays in the root, where only beach.jpg matches.
		search("beach", 0, false);
		assertEquals("beach.jpg", names());
	}

	@Test
	public void emptyQueryListsAllFilesAndNoMatchShowsNone() throws Exception {
		// An empty query lists every root file, and nothing from trip since subfolders are off.
		search("", 0, false);
		assertEquals("beach.jpg notes.txt", names());
		search("zzz", 0, true);
		assertEquals("", names());
		assertEquals(result.getString(R.string.search_result) + ": 0", ((TextView) result.findViewById(R.id.titletext)).getText().toString());
	}

	@Test
	public void findSearchesAStorageFolderWithASpaceInItsName() throws Exception {
		// The storage root moves to 'my files' under the old root, so the next file call creates
		// beach.jpg there and the rest of the tree falls outside the search.
		ShadowEnvironment.setExternalStorageDirectory(file("my files").toPath());
		file("beach.jpg").createNewFile();
		search("beach", 0, true);
		assertEquals("beach.jpg", names());
	}

	@Test
	@Config(shadows = ShadowNoFind.class)
	public void searchesWithoutFind() throws Exception {
		// Without find, type 3 with subfolders finds only beach.mp3 under trip.
		search("beach", 3, true);
		assertEquals("beach.mp3", names());
		assertNull(AppHelper.getStringPreference(result, "findpath", null));
		search("", 0, false);
		assertEquals("beach.jpg notes.txt", names());
	}

	@Test
	public void actsOnLocalResults() throws Exception {
		String path = file("beach.jpg").getPath();
		search("beach", 1, true);
		clickItem(list, 0);
		assertEquals(ImageDetailActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertEquals(path, AppState.currentPath);

		pick(result, list, "beach.jpg", R.id.menu_details);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dMessage)).getText().toString().contains(path));
		pick(result, list, "beach.jpg", R.id.menu_share);
		Intent share = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " file://" + path, share.getAction() + " " + share.getParcelableExtra(Intent.EXTRA_STREAM));

		// With box_owner_name set, tapping item 3 of the copy-to dialog must start PickFolder with
		// copy_to 4 and store the file's path first in the sd_card_files list.
		AppHelper.setStringPreference(result, "box_owner_name", "me");
		pick(result, list, "beach.jpg", R.id.menu_copy_to_1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent copy = shadowOf(result).getNextStartedActivity();
		assertEquals(PickFolder.class.getName() + " 4 " + path, copy.getComponent().getClassName() + " " + copy.getIntExtra("copy_to", -1) + " " + AppHelper.loadStringList(result, "sd_card_files").get(0));

		pick(result, list, "beach.jpg", R.id.menu_rename);
		answer("sea.jpg");
		assertTrue(file("sea.jpg").exists());
		// The renamed row keeps its place at the top of the results.
		assertEquals("sea.jpg beach2.png", names());

		pick(result, list, "beach2.png", R.id.menu_delete);
		waitFor(() -> result.findViewById(R.id.listview1) != null && ((ListView) result.findViewById(R.id.listview1)).getAdapter() != null);
		result.findViewById(R.id.button1).performClick();
		// The wait covers both the file leaving the disk and the list dropping its row.
		waitFor(() -> !file("trip/beach2.png").exists() && names().equals("sea.jpg"));

		// a file that stays (here a folder that is not empty) is told as failed
		file("sea.jpg").delete();
		// file() makes sea.jpg a folder again by creating x's parent directories.
		file("sea.jpg/x").createNewFile();
		pick(result, list, "sea.jpg", R.id.menu_delete);
		waitFor(() -> result.findViewById(R.id.listview1) != null && ((ListView) result.findViewById(R.id.listview1)).getAdapter() != null);
		result.findViewById(R.id.button1).performClick();
		waitFor(() -> result.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
