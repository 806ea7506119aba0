package ibnn.file.manager.managefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.MainActivity;
import app.file.manager.R;

/** Shared steps of the media tests: start screens as the app does, wait for background work, make media files. */
public class TestSupport {

	public static MainActivity main() {
		// app statics outlive a test: a delete in an earlier test must not make this one's lists reload
		AppState.refreshNeeded = AppState.reloadList = false;
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks the view with this id and starts the activity the click asked for. */
	public static <T extends Activity> T open(Activity from, int id) {
		from.findViewById(id).performClick();
		return next(from);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		// Runs the click's posted work first, so the start request has been made.
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The screen is built from the intent itself, so its extras reach it, and setup takes
			// it through create, start and resume.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Tries every 20 ms for up to 10 s. One last check after the loop fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.call())
				return;
		}
		assertTrue("timed out", condition.call());
	}

	/** Taps the row at pos the way the list does (the row view comes from the list's adapter). */
	public static void clickItem(AdapterView<?> list, int pos) {
		// A fresh row view from the adapter (no convertView); the row id passed is the position.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	public static void longClickItem(AdapterView<?> list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		// Calls the long-click listener directly. The list must have one.
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
		idle();
	}

	/** The position of the row showing this name, or -1. */
	public static int row(AdapterView<?> list, String name) {
		// A list without an adapter, still loading, gives -1.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (rowText(list, i, R.id.name).equals(name))
				return i;
		return -1;
	}

	public static String rowText(AdapterView<?> list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	/** Long-presses the named row (select mode), opens the select menu and taps the menu entry. */
	public static void pick(Activity a, AdapterView<?> list, String name, int entry) throws Exception {
		longClickItem(list, row(list, name));
		// Every screen used here needs a public OnClickShowMenu(View) that accepts a null view.
		a.getClass().getMethod("OnClickShowMenu", View.class).invoke(a, (View) null);
		a.findViewById(entry).performClick();
	}

	/** Opens the clipboard menu, pastes, and waits until the named row shows. */
	public static void paste(final Activity a, final AdapterView<?> list, final String name) throws Exception {
		final View clipboard = a.findViewById(R.id.imageButton3);
		clipboard.performClick();
		waitFor(() -> a.findViewById(R.id.listview1) != null && ((AdapterView<?>) a.findViewById(R.id.listview1)).getAdapter() != null);
		a.findViewById(R.id.button1).performClick();
		// The paste counts as done once the clipboard button has hidden and the pasted row shows.
		waitFor(() -> clipboard.getVisibility() != View.VISIBLE && row(list, name) >= 0);
	}

	/** Types the text into the latest dialog's field and confirms it. */
	public static void answer(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(text);
		dialog.findViewById(R.id.button1).performClick();
	}

	/**
	 * Details, share, rename and delete through the select menu of a media list whose rows show name and size:
	 * first is renamed to newName, which is then deleted.
	 */
	public static void checkRowOperations(final Activity a, final AdapterView<?> list, File first, final String newName) throws Exception {
		// Counted before any change; the delete must leave exactly one row fewer.
		final int rows = list.getAdapter().getCount();
		pick(a, list, first.getName(), R.id.menu_details);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dMessage)).getText().toString().contains(first.getPath()));
		pick(a, list, first.getName(), R.id.menu_share);
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
		a.onBackPressed();
		pick(a, list, first.getName(), R.id.menu_rename);
		answer(newName);
		File renamed = new File(first.getParent(), newName);
		final View loading = a.findViewById(R.id.barloading);
		// Waits for loading to end so the row read next comes from the finished listing.
		waitFor(() -> row(list, newName) >= 0 && loading.getVisibility() == View.GONE);
		assertFalse(first.exists());
		// The description is the file size formatted with the "#,##0.#" pattern.
		assertEquals(AppHelper.formatSizeWithPattern(renamed.length(), "#,##0.#"), rowText(list, row(list, newName), R.id.description));
		pick(a, list, newName, R.id.menu_delete);
		waitFor(() -> a.findViewById(R.id.button1) != null);
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> list.getAdapter().getCount() == rows - 1 && loading.getVisibility() == View.GONE);
		assertFalse(renamed.exists());
	}

	/** A file under the test's external storage, with its folders. */
	public static File file(String path) {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// Only the parent folders are made; the file itself is not created.
		f.getParentFile().mkdirs();
		return f;
	}

	public static File png(String path, int width, int height) throws Exception {
		File f = file(path);
		// A new TYPE_INT_RGB image has all pixels black.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** A tenth of a second of 8 kHz mono silence. */
	public static File wav(String path) throws Exception {
		File f = file(path);
		// 800 one-byte mono frames at 8000 Hz last 800 / 8000 = 0.1 s.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), new AudioFormat(8000, 8, 1, true, false), 800), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** An MP4 made of its file-type box only. */
	public static File mp4(String path) throws Exception {
		File f = file(path);
		FileOutputStream out = new FileOutputStream(f);
		// The first four bytes give the box length, 16, which is the whole array.
		out.write(new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 });
		out.close();
		return f;
	}
}
