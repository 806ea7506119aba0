/*
 * Exercises the image gallery under Robolectric with images made by the png helper: the folder
 * grid, the per-folder image list, the full-screen viewer and a failed cut-paste. The gallery
 * scans storage asynchronously and stores what it finds under images_list, which tests read back
 * through AppHelper. touch and swipe build MotionEvents so the viewer's pinch zoom and swipes can
 * be driven directly, and scale reads the resulting zoom from the image matrix.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.file.manager.AppHelper;
import app.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	@Test
	public void galleryShowsImageFoldersAndTheirImages() throws Exception {
		// a.png is 300 by 200 so its thumbnail size can be checked; notes.txt is not an image and
		// must add neither a folder nor an entry.
		File a = png("Pictures/Trip/a.png", 300, 200);
		png("Pictures/Trip/b.jpg", 20, 20);
		png("DCIM/c.png", 20, 20);
		file("DCIM/notes.txt").createNewFile();
		final ImagesListActivity gallery = open(main(), R.id.main_images);
		final GridView grid = (GridView) gallery.findViewById(R.id.folder_file_lock_grid);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(View.GONE, gallery.findViewById(R.id.adView).getVisibility());
		((ViewGroup) gallery.findViewById(R.id.path)).getChildAt(1).findViewById(R.id.path_text).performClick(); // "Images": scans again
		final View loading = gallery.findViewById(R.id.barloading);
		// Only folders holding images count, so the grid shows DCIM and Trip and nothing for the
		// text file.
		waitFor(() -> grid.getAdapter().getCount() == 2 && loading.getVisibility() == View.GONE);
		assertEquals(Arrays.asList("DCIM", "Trip"), Arrays.asList(rowText(grid, 0, R.id.textView1), rowText(grid, 1, R.id.textView1)));
		// imageButton1 switches the folders to list form, where row 1 is Trip with its two images.
		gallery.findViewById(R.id.imageButton1).performClick();
		ListView folders = (ListView) gallery.findViewById(R.id.folder_file_lock_list);
		assertEquals(View.VISIBLE, folders.getVisibility());
		assertEquals("2 " + gallery.getString(R.string.items), rowText(folders, 1, R.id.description));
		clickItem(folders, 1);
		ImagesListDetailActivity trip = next(gallery);
		final ListView images = (ListView) trip.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> images.getAdapter() != null);
		assertEquals(Arrays.asList("a.png", "b.jpg"), Arrays.asList(rowText(images, 0, R.id.name), rowText(images, 1, R.id.name)));
		final ImageView thumb = (ImageView) images.getAdapter().getView(0, null, images).findViewById(R.id.icon);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 75); // 300 x 200 sampled by 4
		checkRowOperations(trip, images, a, "z.png");
		// After checkRowOperations on a, the stored images_list must hold two entries.
		assertEquals(2, AppHelper.loadStringList(trip, "images_list").size());
	}

	@Test
	public void galleryFindsImagesWithTheFindCommand() throws Exception {
		File a = png("Pictures/a.png", 20, 20);
		file("Pictures/b.gif").createNewFile();
		// Restricts scanning to png, so b.gif must be left out of the stored result.
		AppHelper.setStringPreference(RuntimeEnvironment.getApplication(), "images_types", "png");
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is a static field shared by later tests, so the finally block puts the real
		// value back.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19); // the code runs find up to API 19
		try {
			ImagesListActivity gallery = open(main(), R.id.main_images);
			final GridView grid = (GridView) gallery.findViewById(R.id.folder_file_lock_grid);
			waitFor(() -> grid.getAdapter() != null);
			// findpath being stored shows the scan went through the find path.
			assertNotNull(AppHelper.getStringPreference(gallery, "findpath", null));
			// find honours images_types
			assertEquals(Arrays.asList(a.getParent() + "||" + a.getPath()), AppHelper.loadStringList(gallery, "images_list"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void viewerZoomsSwipesSharesAndDeletes() throws Exception {
		// Both images sit in Pictures, so the grid's first folder holds them, with a.png opened
		// first.
		File a = png("Pictures/a.png", 1600, 1200), b = png("Pictures/b.png", 20, 20);
		ImagesListActivity gallery = open(main(), R.id.main_images);
		final GridView grid = (GridView) gallery.findViewById(R.id.folder_file_lock_grid);
		waitFor(() -> grid.getAdapter() != null);
		clickItem(grid, 0);
		ImagesListDetailActivity folder = next(gallery);
		final GridView images = (GridView) folder.findViewById(R.id.folder_file_lock_grid);
		waitFor(() -> images.getAdapter() != null);
		clickItem(images, 0);
		ImageDetailActivity viewer = next(folder);
		final TextView name = (TextView) viewer.findViewById(R.id.textView1);
		waitFor(() -> "a.png".equals(name.getText().toString()));
		ImageView image = (ImageView) viewer.findViewById(R.id.imageView1);
		float scale = scale(image);
		long t = SystemClock.uptimeMillis();
		// Two pointers start 100 apart at x 100 and 200 and move to 50 and 250, 200 apart, so the
		// zoom must double the fitted scale.
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 300));
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300));
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 50, 300, 250, 300));
		assertEquals(2 * scale, scale(image), 0.01f);
		// A right-to-left swipe shows b.png; the left-to-right one returns to a.png.
		swipe(viewer, 300, 100);
		waitFor(() -> "b.png".equals(name.getText().toString()));
		swipe(viewer, 100, 300);
		waitFor(() -> "a.png".equals(name.getText().toString()));
		viewer.findViewById(R.id.imageButton1).performClick();
		viewer.findViewById(R.id.menu_share).performClick();
		// Share goes through a chooser whose EXTRA_INTENT carries the file Uri as EXTRA_STREAM.
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(a), share.getParcelableExtra(Intent.EXTRA_STREAM));
		viewer.findViewById(R.id.imageButton1).performClick();
		viewer.findViewById(R.id.menu_details).performClick();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dMessage)).getText().toString().contains(a.getPath()));
		viewer.findViewById(R.id.imageButton1).performClick();
		viewer.findViewById(R.id.menu_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// Confirming delete finishes the viewer and removes a from disk, so the folder must list
		// one image when it restarts.
		assertTrue(viewer.isFinishing());
		assertFalse(a.exists());
		folder.onStart(); // back in the folder screen
		waitFor(() -> images.getAdapter().getCount() == 1);
	}

	@Test
	public void aMoveWhoseCopyFailsKeepsTheImages() throws Exception {
		File a = png("Pictures/Trip/a.png", 20, 20);
		ImagesListActivity gallery = open(main(), R.id.main_images);
		final GridView grid = (GridView) gallery.findViewById(R.id.folder_file_lock_grid);
		waitFor(() -> grid.getAdapter() != null);
		clickItem(grid, 0);
		final ImagesListDetailActivity trip = next(gallery);
		// Seeds the clipboard preferences directly instead of going through the item menu.
		AppHelper.saveStringList(Arrays.asList(a.getPath()), trip, "sd_card_files");
		AppHelper.setIntPreference(trip, "clipboard_operation", 0); // cut
		trip.OnClickClipboardPaste(null); // into its own folder, where the copy fails
		waitFor(() -> trip.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		// A failed copy must leave the cut source in place.
		assertTrue(a.exists());
	}

	/**
	 * Returns the horizontal scale from the image matrix, the value compared before and after the
	 * pinch.
	 */
	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Builds one pointer per x,y pair in xy with ids 0 upward; the count is xy.length / 2, so an
	 * odd trailing value is ignored. Down and event times are both t, and the remaining arguments
	 * set meta and button state, device, edge flags, source and flags to 0 and both precisions to
	 * 1.
	 */
	private static MotionEvent touch(long t, int action, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A quick horizontal fling over the viewer, as TouchTracker sees it. */
	private static void swipe(ImageDetailActivity viewer, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, a midpoint move at 50 ms and up at 100 ms, all at y 300.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
