/*
 * Checks the installed-apps screen under Robolectric. Apps are installed into the shadow package
 * manager, each with a base APK of a chosen size in the cache dir, and the screen is built from
 * the intent the main screen's apps tile starts. The test checks that the menu opens and closes,
 * that system and updated-system apps stay hidden, and that the name and size sorts hold. It also
 * checks that row dialogs start the settings and uninstall intents, that a resume reloads the list
 * after a removal, and that back closes the screen without moving the ad counter.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.file.manager.AppState;
import app.file.manager.MainActivity;
import app.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

	/**
	 * The shadow of the application's package manager, used both to install apps and to remove one
	 * during the test.
	 */
	private static ShadowPackageManager pm() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	// an installed app whose base.apk has size bytes
	private static void install(String pkg, String label, int size, int flags) throws Exception {
		// sourceDir and publicSourceDir both name this file, so whichever of them the screen
		// reads, it finds the size bytes written here.
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
		new FileOutputStream(apk).write(new byte[size]);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "2.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Flags are FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP for the two apps the list must hide;
		// user apps pass 0.
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		pm().installPackage(info);
	}

	private static String names(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textview1)).getText() + ",";
		return s;
	}

	/**
	 * Besides choosing the sort, asserts that clicking an entry closes the menu: once it is
	 * closed, the entry is no longer found in the decor view.
	 */
	private static void sort(AppsActivity screen, int id) {
		screen.OnClickShowMenu(null);
		screen.getWindow().getDecorView().findViewById(id).performClick();
		assertNull("menu closed", screen.getWindow().getDecorView().findViewById(id));
	}

	/**
	 * Returns the intent that the dialog button started, or null if none was started.
	 */
	private static Intent choose(AppsActivity screen, ListView list, int pos, int id) {
		clickItem(list, pos);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Waits until the title reads the apps string, which the test treats as the list being ready
	 * to read.
	 */
	private static void loaded(final AppsActivity screen) throws Exception {
		final TextView title = (TextView) screen.findViewById(R.id.titletext);
		waitFor(() -> screen.getString(R.string.apps).contentEquals(title.getText()));
	}

	@Test
	public void listsSortsAndUninstallsUserApps() throws Exception {
		// 32 apps, many of the same size: enough for a size order that breaks the sort contract to fail
		for (int i = 0; i < 32; i++)
			install(String.format("com.app%02d", i), String.format("App%02d", 31 - i), 1000 * (1 + (31 - i) * 7 % 3), 0);
		// In the loop above, com.appNN gets the label App(31-NN) and a size of 1000, 2000 or 3000
		// bytes: i=0 gives 217 % 3 = 1, so 2000; i=1 gives 210 % 3 = 0, so 1000. The two apps here
		// are system apps and must not be listed.
		install("com.android.phone", "Phone", 10, ApplicationInfo.FLAG_SYSTEM);
		install("com.android.maps", "Maps", 10, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		MainActivity main = main();
		main.findViewById(R.id.main_apps).performClick();
		// The controller is kept so the test can later pause and resume the same screen.
		ActivityController<AppsActivity> controller = Robolectric.buildActivity(AppsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		final AppsActivity screen = controller.get();
		final ListView list = (ListView) screen.findViewById(R.id.listview1);
		loaded(screen);
		// Two shows followed by one hide must still leave no sort entry in the window.
		screen.OnClickShowMenu(null);
		screen.OnClickShowMenu(null);
		screen.OnClickHideMenu(null);
		assertNull("menu closed", screen.getWindow().getDecorView().findViewById(R.id.menu_sort_by_name));
		sort(screen, R.id.menu_sort_by_name);
		String names = names(list);
		// In name order the labels run App00 to App31, and neither system app appears.
		assertTrue(names.startsWith("App00,App01,App02,") && names.endsWith("App31,") && !names.contains("Phone") && !names.contains("Maps"));
		sort(screen, R.id.menu_sort_by_size);
		// Each pair of neighbours must be non-decreasing in size, and with many equal sizes every
		// pair is checked.
		for (int i = 1; i < 32; i++)
			assertTrue(((AppsActivity.AppInfo) list.getAdapter().getItem(i - 1)).size <= ((AppsActivity.AppInfo) list.getAdapter().getItem(i)).size);
		sort(screen, R.id.menu_sort_by_name);

		// After the name sort, row 1 is App01, whose package is com.app30, and row 0 is App00,
		// whose package is com.app31.
		Intent settings = choose(screen, list, 1, R.id.textView1);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.app30", settings.getDataString());
		Intent uninstall = choose(screen, list, 0, R.id.textView2);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.app31", uninstall.getDataString());
		// Robolectric only records the uninstall intent, so the package is removed in the shadow;
		// pausing and resuming must then reload a list of 31 without App00.
		pm().deletePackage("com.app31");
		controller.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 31 && !names(list).contains("App00"));

		// Pressing back must finish the screen without raising AppState.adShownCount.
		int shown = AppState.adShownCount;
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(shown, AppState.adShownCount);
	}
}
