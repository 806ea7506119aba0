/*
 * Covers the favorite folders flow across MainActivity's favorites grid and menu,
 * FavoritesListActivity and FavoritesSelectListActivity, using paths from TestSupport's file
 * helper. Favorites are stored as a string list under the "favorites" key, and
 * AppHelper.loadStringList reads it back to check additions and removals. Lists fill in
 * asynchronously, so each step uses waitFor on a visible result before acting on it.
 */
package ibnn.file.manager.manage;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.file.manager.AppHelper;
import app.file.manager.MainActivity;
import app.file.manager.R;
import ibnn.file.manager.managefiles.ManagerSdCardActivity;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/** The main screen once its favorites grid (first run: the Download folder) has loaded. */
	private static MainActivity mainWithFavorites() throws Exception {
		// Creating song.mp3 makes the Download folder exist with content the browser can list.
		file("Download/song.mp3").createNewFile();
		MainActivity main = main();
		GridView grid = (GridView) main.findViewById(R.id.gridlist_favourites);
		waitFor(() -> grid.getAdapter() != null);
		return main;
	}

	/**
	 * Looks only at rows that are currently laid out, comparing the text of textview1; returns
	 * null while the row is not on screen.
	 */
	private static View rowShowing(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.textview1)).getText().toString().equals(text))
				return list.getChildAt(i);
		return null;
	}

	@Test
	public void mainScreenOpensAFavoriteFolder() throws Exception {
		MainActivity main = mainWithFavorites();
		main.findViewById(R.id.imageViewMenuFavorites).performClick();
		// Back with the menu open closes the menu (menu_10 becomes null) without finishing the
		// activity.
		main.onBackPressed();
		assertNull(ManagerFavorites.menu_10);
		assertFalse(main.isFinishing());
		clickItem((GridView) main.findViewById(R.id.gridlist_favourites), 0);
		ManagerSdCardActivity browser = next(main);
		ListView list = (ListView) browser.findViewById(R.id.folder_file_lock_list);
		// Waits until song.mp3 is shown at position 0 in the opened folder.
		waitFor(() -> row(list, "song.mp3") == 0);
	}

	@Test
	public void addsAndRemovesFavoriteFolders() throws Exception {
		file("Music/Rock/a.mp3");
		MainActivity main = mainWithFavorites();
		main.findViewById(R.id.imageViewMenuFavorites).performClick();
		main.findViewById(R.id.m10_textview1).performClick();
		FavoritesListActivity favorites = next(main);
		ListView list = (ListView) favorites.findViewById(R.id.listView1);
		waitFor(() -> rowShowing(list, "Download") != null);
		favorites.findViewById(R.id.button1).performClick();
		FavoritesSelectListActivity select = next(favorites);
		ListView folders = (ListView) select.findViewById(R.id.listview1);
		waitFor(() -> rowShowing(folders, "Music") != null);
		// Tapping Music opens that folder, and the Rock row's own button then adds Rock as a
		// favorite.
		folders.performItemClick(rowShowing(folders, "Music"), 0, 0);
		waitFor(() -> rowShowing(folders, "Rock") != null);
		rowShowing(folders, "Rock").findViewById(R.id.button1).performClick();
		String music = file("Music/Rock").getPath(), download = file("Download").getPath();
		// The existing Download entry stays first and the new folder is added after it.
		assertEquals(Arrays.asList(download, music), AppHelper.loadStringList(select, "favorites"));
		select.finish();
		// onRestart is called through reflection, and the grid then reloads with both favorites.
		ReflectionHelpers.callInstanceMethod(main, "onRestart");
		waitFor(() -> ((GridView) main.findViewById(R.id.gridlist_favourites)).getAdapter().getCount() == 2);
		// Calling onResume directly makes the favorites list reload and show Rock.
		favorites.onResume();
		waitFor(() -> rowShowing(list, "Rock") != null);
		list.performItemClick(rowShowing(list, "Download"), 0, 0);
		// Confirming the dialog removes Download; 2 s of looper time lets the removal finish
		// before the stored list is read.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList(music), AppHelper.loadStringList(favorites, "favorites"));
	}

	/**
	 * Checks the adapter's items by folderFileName, not visible rows, so rows scrolled off screen
	 * count too.
	 */
	private static boolean lists(ListView list, String name) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (((FavoritesSelectListActivity.FileInfo) list.getAdapter().getItem(i)).folderFileName.equals(name))
				return true;
		return false;
	}

	@Test
	public void backWhileAFolderLoadsListsOnlyTheParentsFolders() throws Exception {
		file("Music/Rock/a.mp3");
		FavoritesSelectListActivity select = Robolectric.buildActivity(FavoritesSelectListActivity.class).setup().get();
		ListView folders = (ListView) select.findViewById(R.id.listview1);
		waitFor(() -> rowShowing(folders, "Music") != null);
		folders.performItemClick(rowShowing(folders, "Music"), 0, 0);
		// Back is pressed while Music is still loading, so the list must end up showing the
		// top-level folders, not Music's contents.
		select.onBackPressed();
		waitFor(() -> folders.getVisibility() == View.VISIBLE && lists(folders, "Music"));
		assertFalse(lists(folders, "Rock"));
	}

	@Test
	public void hidesTheFavoritesSection() throws Exception {
		MainActivity main = mainWithFavorites();
		main.findViewById(R.id.imageViewMenuFavorites).performClick();
		// This menu entry hides the favorites section by finishing the main screen and starting a
		// new MainActivity, in which the section and its header are gone.
		main.findViewById(R.id.m10_textview2).performClick();
		assertTrue(main.isFinishing());
		MainActivity again = next(main);
		assertEquals(View.GONE, again.findViewById(R.id.main_screen_favourite).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.textViewff1).getVisibility());
	}
}
