/*
 * Tests the storage analysis screen on a folder an, which holds big/a.bin of 3000 bytes and
 * small.txt of 1000 bytes. Setup opens the screen from the main screen and drills into an. shares
 * reads each row as its name and the first word of its description, the item's percentage of the
 * folder. Every step that starts a new listing goes through reloadAfter.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListAdapter;
import android.widget.ListView;

import app.file.manager.R;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisActivityTest {

	StorageAnalysisActivity a;
	ListView list;

	@Before
	public void openFromMainScreen() throws Exception {
		Files.write(file("an/big/a.bin").toPath(), new byte[3000]);
		Files.write(file("an/small.txt").toPath(), new byte[1000]);
		a = open(main(), R.id.main_storage_analysis);
		list = (ListView) a.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> row(list, "an") >= 0);
		// Drilling into an must replace the adapter, so reloadAfter returns only once an's listing
		// has arrived.
		reloadAfter(() -> clickItem(list, row(list, "an")));
	}

	// each row as name and share of the folder
	String shares() {
		String shares = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StorageAnalysisActivity.FileItem item = (StorageAnalysisActivity.FileItem) list.getAdapter().getItem(i);
			// Taking the first word of the description gives, for big with 3000 of 4000 bytes,
			// 75.0%.
			shares += item.name + " " + item.description.split(" ")[0] + " ";
		}
		return shares.trim();
	}

	// waits for the listing the action starts
	void reloadAfter(Runnable action) throws Exception {
		// The adapter is compared by identity, so an action that reloads into the same adapter
		// object, or does not reload, ends in the timeout.
		ListAdapter before = list.getAdapter();
		action.run();
		waitFor(() -> list.getAdapter() != before);
	}

	@Test
	public void showsEachItemsShareOfTheFolderAndDrillsDown() throws Exception {
		assertEquals("big 75.0% small.txt 25.0%", shares());
		// This screen hides the new-folder button.
		assertFalse(a.findViewById(R.id.imageButton4).isShown());
		reloadAfter(() -> clickItem(list, row(list, "big")));
		assertEquals("a.bin 100.0%", shares());
		reloadAfter(() -> a.onBackPressed());
		assertEquals("big 75.0% small.txt 25.0%", shares());
	}

	@Test
	public void cutsCopiesAndPastes() throws Exception {
		pick(a, list, "small.txt", R.id.menu_cut);
		reloadAfter(() -> clickItem(list, row(list, "big")));
		paste(a, list, "small.txt");
		assertFalse(file("an/small.txt").exists());
		// small.txt now sits in big beside a.bin, 3000 + 1000 bytes, so the shares are 75.0% and
		// 25.0% again.
		assertEquals("a.bin 75.0% small.txt 25.0%", shares());

		pick(a, list, "small.txt", R.id.menu_copy);
		reloadAfter(() -> a.onBackPressed());
		paste(a, list, "small.txt");
		assertTrue(file("an/big/small.txt").exists());
		// Back in an, big holds 4000 bytes and the pasted small.txt 1000: 4000 / 5000 gives 80.0%
		// and 20.0%.
		assertEquals("big 80.0% small.txt 20.0%", shares());
	}

	@Test
	public void cutAndPasteIntoTheSameFolderFailsAndKeepsTheFile() throws Exception {
		pick(a, list, "small.txt", R.id.menu_cut);
		a.findViewById(R.id.imageButton3).performClick();
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		// Pasting into the folder the file was cut from must end in the failed toast and keep the
		// file.
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> a.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(file("an/small.txt").exists());
	}

	@Test
	public void goingUpWhileAFolderLoadsShowsOnlyTheFolderAbove() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		// Background tasks now queue on this executor, so the drill into big and the back press
		// both happen before any listing runs; after runAll only an's listing may show.
		ShadowPausedAsyncTask.overrideExecutor(background);
		clickItem(list, row(list, "big"));
		a.onBackPressed();
		background.runAll();
		idle();
		assertEquals("big 75.0% small.txt 25.0%", shares());
	}

	@Test
	public void renamesAndDeletes() throws Exception {
		pick(a, list, "small.txt", R.id.menu_rename);
		reloadAfter(() -> answer("tiny.txt"));
		assertTrue(file("an/tiny.txt").exists());

		pick(a, list, "tiny.txt", R.id.menu_delete);
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		reloadAfter(() -> a.findViewById(R.id.button1).performClick());
		assertFalse(file("an/tiny.txt").exists());
		// With small.txt gone, big is the only item and holds the whole folder.
		assertEquals("big 100.0%", shares());
	}
}
