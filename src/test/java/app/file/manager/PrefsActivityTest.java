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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();

	private static void click(PrefsActivity prefs, String key) {
		Preference preference = prefs.findPreference(key);
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, 0);
	}

	private static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void changedSettingReachesTheMainScreen() {
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		click(prefs, "enable_showm_dropbox");
		assertEquals(View.GONE, main().findViewById(R.id.dropbox).getVisibility());
		assertEquals(View.VISIBLE, main().findViewById(R.id.box).getVisibility());
	}

	@Test
	public void notConnectedDialogLeadsToTheConnect() throws Exception {
		System.setProperty("filemanager.clouds", clouds.getRoot().getPath());
		MainActivity main = main();
		assertTrue(main.findViewById(R.id.box).getBackground() instanceof ColorDrawable);
		main.findViewById(R.id.box).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button1).performClick();
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(4, intent.getIntExtra("cloud", 0));

		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		assertEquals("local", AppHelper.getStringPreference(prefs, "box_owner_name", null));
		main = main();
		assertNull(main.findViewById(R.id.box).getBackground());
		TextView space = (TextView) main.findViewById(R.id.box_text_space);
		for (int i = 0; i < 200 && space.getText().length() == 0; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(space.getText().toString(), space.getText().toString().contains(" / "));

		click(prefs, "box_owner_name");
		assertNull(AppHelper.getStringPreference(prefs, "box_access_token", null));
	}
}
