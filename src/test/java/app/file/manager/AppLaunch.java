/*
 * Drives a scripted session. run(File, String) points the two cloud URL preferences at the local
 * server and builds MainActivity. For each app.click entry it then finds the target, taps it,
 * settles, and follows any activity that was started by pushing the current controller onto a
 * stack that "back" pops. settle gives background threads wall-clock time while advancing the main
 * looper; show prints the view tree and any showing dialog and saves one PNG per activity class.
 * tapRow and find search view trees depth-first.
 */
package app.file.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Not a test (no Test suffix): the host's part of the start command. Starts MainActivity,
 * prints the visible views with their ids and texts, writes target/screenshots/NAME.png,
 * then clicks the views named in app.click (comma separated id names; row:NAME taps and long:NAME long-presses
 * the list or grid row showing NAME) in order, following each activity that a click starts. filemanager.storage=DIR
 * makes DIR the external storage. The cloud stand-in server runs over filemanager.clouds meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

	@Test
	public void run() throws Exception {
		File outDir = new File(System.getProperty("app.out", "target/screenshots"));
		// The base URL uses the port returned by start, not the 0 passed in; stop sits in finally
		// so the server ends even when a click throws.
		int port = cloud.LocalCloudServer.start(0);
		try {
			run(outDir, "http://127.0.0.1:" + port + "/");
		} finally {
			cloud.LocalCloudServer.stop();
		}
	}

	private void run(File outDir, String server) throws Exception {
		// These preferences are set before MainActivity is built, so they are already in place
		// when it starts; the OneDrive URL adds "v5.0/" to the server base.
		AppHelper.setStringPreference(RuntimeEnvironment.getApplication(), "google_drive_root_url", server);
		AppHelper.setStringPreference(RuntimeEnvironment.getApplication(), "onedrive_api_url", server + "v5.0/");
		if (System.getProperty("filemanager.storage") != null)
			ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("filemanager.storage")).getAbsoluteFile().toPath());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Activity activity = controller.get();
		// Controllers of the activities left behind by a started activity, most recent on top;
		// only "back" pops them.
		Deque<ActivityController<? extends Activity>> previous = new ArrayDeque<ActivityController<? extends Activity>>();
		settle();
		show(activity, outDir);
		// An empty app.click splits into one empty string, which is skipped, and so is a doubled
		// comma.
		for (String click : System.getProperty("app.click", "").split(",")) {
			if (click.isEmpty())
				continue;
			// With an empty stack, "back" falls through and is looked up as an id name.
			if (click.equals("back") && !previous.isEmpty()) {
				System.out.println("== back");
				// The current activity is finished and paused before the previous controller is
				// restarted and resumed, matching the order of a real back navigation.
				activity.finish();
				controller.pause();
				controller = previous.pop();
				activity = controller.restart().resume().get();
				settle();
				show(activity, outDir);
				continue;
			}
			if (click.startsWith("row:") || click.startsWith("long:")) {
				// Rows in a showing dialog are tried first, then rows in the activity; each
				// dialog() call reads the latest dialog again.
				if (!(dialog() != null && tapRow(dialog().getWindow().getDecorView(), click)) && !tapRow(activity.getWindow().getDecorView(), click))
					throw new IllegalArgumentException("no row showing " + click);
			} else {
				// getIdentifier gives 0 for an unknown name, which leads to the "no view with id"
				// error.
				int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
				View v = activity.getWindow().getDecorView().findViewById(id);
				if (v == null && dialog() != null)
					v = dialog().findViewById(id);
				if (v == null)
					throw new IllegalArgumentException("no view with id " + click);
				System.out.println("== click @id/" + click);
				v.performClick();
			}
			settle();
			// getNextStartedActivity takes the intent off the queue; an intent with no component
			// names no activity here, so it is only printed.
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() == null)
				System.out.println("== sent to another app: " + next);
			else if (next != null) {
				System.out.println("== started " + next.getComponent().getClassName());
				@SuppressWarnings("unchecked")
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				// The current controller is paused and stopped before it is stacked, and the new
				// activity is built with the same intent, so its extras arrive.
				previous.push(controller.pause().stop());
				controller = Robolectric.buildActivity(c, next).setup();
				activity = controller.get();
				settle();
			}
			// show runs after every step, so each step prints the tree and overwrites the
			// screenshot for the current activity class.
			show(activity, outDir);
		}
	}

	// row:NAME taps, long:NAME long-presses the row of a visible list or grid under root that shows NAME
	private static boolean tapRow(View root, String click) {
		// The predicate itself performs the tap, so find stops at the first shown AdapterView in
		// which a row matched; hidden lists are skipped.
		return find(root, v -> v instanceof AdapterView && v.isShown() && tapRow((AdapterView<?>) v, click)) != null;
	}

	private static boolean tapRow(AdapterView<?> list, String click) {
		// Everything after the first colon is the name, so "row:a:b" looks for "a:b".
		String name = click.substring(click.indexOf(':') + 1);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so rows outside the
			// screen are found too; the matched row is the view handed to the listener.
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, v -> v instanceof TextView && name.equals(((TextView) v).getText().toString())) != null) {
				System.out.println("== " + click);
				if (click.startsWith("long:"))
					list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
				else
					list.performItemClick(row, i, i);
				return true;
			}
		}
		return false;
	}

	// the first view under v, itself included, that test accepts
	private static View find(View v, Predicate<View> test) {
		if (test.test(v))
			return v;
		// The search is depth-first with children in index order; a view that is not a ViewGroup
		// only tests itself.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), test);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Dialog dialog() {
		// The latest dialog may already be dismissed, and only a showing one counts.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	// background work runs on real threads: give it real time as well as looper time
	static void settle() throws InterruptedException {
		// 30 rounds of 100 ms give about 3 s of real time and 3 s of looper time per call.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void show(Activity activity, File outDir) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		dump(root, 0, activity.getResources());
		if (dialog() != null) {
			System.out.println("== dialog");
			dump(dialog().getWindow().getDecorView(), 0, activity.getResources());
		}
		// The decor view must already be laid out, because createBitmap rejects a width or height
		// of zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is named after the activity's simple name, so returning to an activity
		// overwrites its earlier screenshot.
		File png = new File(outDir, activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void dump(View v, int depth, Resources res) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			// An id with no resource entry throws NotFoundException; the line is then printed
			// without the id.
			try {
				sb.append(" @").append(res.getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException e) {
			}
		}
		if (v instanceof TextView)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		System.out.println(sb);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), depth + 1, res);
	}
}
