/*
 * Checks that changes made in PrefsActivity reach MainActivity. The main controller is paused and
 * stopped, a settings activity is built and one preference clicked, then back restarts and resumes
 * the main screen and idles the looper before its views are checked. The second test follows the
 * not-connected dialog of the Box tile into settings, with filemanager.clouds pointing at a
 * temporary folder, and waits for the space label to fill in.
 */
package app.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();

	/**
	 * Finds the list position whose adapter item is the same Preference object and clicks that
	 * position the way a tap would; a key that is not listed does nothing.
	 */
	private static void click(PrefsActivity prefs, String key) {
		Preference preference = prefs.findPreference(key);
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, 0);
	}

	private static ActivityController<MainActivity> main() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the main-looper tasks posted during setup before any view is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static MainActivity back(ActivityController<MainActivity> main) {
		main.restart().resume();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return main.get();
	}

	@Test
	public void changedSettingReachesTheMainScreen() {
		ActivityController<MainActivity> main = main().pause().stop();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		click(prefs, "enable_showm_dropbox");
		// The clicked preference hides the Dropbox tile and leaves the Box tile visible.
		assertEquals(View.GONE, back(main).findViewById(R.id.dropbox).getVisibility());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.box).getVisibility());
	}

	@Test
	public void notConnectedDialogLeadsToTheConnect() throws Exception {
		// Set before the main screen is built, so the activities created afterwards see the
		// temporary folder.
		System.setProperty("filemanager.clouds", clouds.getRoot().getPath());
		ActivityController<MainActivity> controller = main();
		MainActivity main = controller.get();
		assertTrue(main.findViewById(R.id.box).getBackground() instanceof ColorDrawable);
		main.findViewById(R.id.box).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button1).performClick();
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		// The Box tile's intent carries 4 as its "cloud" extra; 0 is only the default for a
		// missing extra.
		assertEquals(4, intent.getIntExtra("cloud", 0));
		controller.pause().stop();

		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		// Building PrefsActivity with that intent leaves "local" stored as the Box owner name.
		assertEquals("local", AppHelper.getStringPreference(prefs, "box_owner_name", null));
		back(controller);
		TextView space = (TextView) main.findViewById(R.id.box_text_space);
		// Polls up to 200 times at 50 ms (about 10 s), idling the looper after each sleep so
		// posted results reach the label; the label must show "used / total".
		for (int i = 0; i < 200 && space.getText().length() == 0; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(space.getText().toString(), space.getText().toString().contains(" / "));

		// Clicking the owner-name entry again removes the stored access token.
		click(prefs, "box_owner_name");
		assertNull(AppHelper.getStringPreference(prefs, "box_access_token", null));
	}
}
