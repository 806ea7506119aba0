/*
 * Drives the APK screen under Robolectric. Fake APK files are written to storage and registered
 * with the shadow package manager so their labels can be read; the screen is then opened from the
 * main screen's APK tile. The helpers below read row labels in adapter order, open the sort menu
 * and press a button in a row's dialog. The single test runs its steps in a fixed order, because
 * the row positions it clicks depend on the name sort done just before.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class ApksActivityTest {

	// an APK file of size bytes whose archive info the package manager answers
	private static File apk(String path, int size, String pkg, String label) throws Exception {
		File f = file(path);
		new FileOutputStream(f).write(new byte[size]);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.2";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Registering the info under this exact path is what lets the screen find a label and
		// package for the file; names() later reads that label back from the rows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(f.getPath(), info);
		return f;
	}

	/**
	 * Joins the textview1 text of each adapter row, each with a trailing comma, so two rows give
	 * e.g. "Zeta,Alpha,". getView gets no recycled view, so each row is built fresh.
	 */
	private static String names(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textview1)).getText() + ",";
		return s;
	}

	/**
	 * The sort entry is looked up through the window's decor view, where the menu opened by
	 * OnClickShowMenu is found.
	 */
	private static void sort(ApksActivity screen, int id) {
		screen.OnClickShowMenu(null);
		screen.getWindow().getDecorView().findViewById(id).performClick();
	}

	/**
	 * Idling the main looper after the dialog button lets the chosen action run before the caller
	 * checks the started intent.
	 */
	private static void choose(ListView list, int pos, int id) {
		clickItem(list, pos);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	@Test
	public void findsSortsInstallsDeletesAndShowsApks() throws Exception {
		File alpha = apk("Download/alpha.apk", 3000, "com.alpha", "Alpha");
		File zeta = apk("Apps/Old/zeta.apk", 1000, "com.zeta", "Zeta");
		// A .txt file with package info registered must still stay out of the list, which the
		// two-row expectations below check.
		apk("Download/setup.txt", 10, "com.text", "Text");
		final ApksActivity screen = open(main(), R.id.main_apks);
		final ListView list = (ListView) screen.findViewById(R.id.listview1);
		final TextView title = (TextView) screen.findViewById(R.id.titletext);
		waitFor(() -> screen.getString(R.string.apks).contentEquals(title.getText()));
		// Zeta is 1000 bytes and Alpha 3000, so ascending size order lists Zeta first; the name
		// sort then puts Alpha first.
		sort(screen, R.id.menu_sort_by_size);
		assertEquals("Zeta,Alpha,", names(list));
		sort(screen, R.id.menu_sort_by_name);
		assertEquals("Alpha,Zeta,", names(list));

		// After the name sort, row 1 is Zeta, so the install intent must view zeta.apk with the
		// package-archive type.
		choose(list, 1, R.id.install);
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(zeta), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		choose(list, 1, R.id.apk_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) info.findViewById(R.id.dMessage)).getText().toString().contains("com.zeta"));
		// button1 of the info dialog opens the SD card manager at this APK, passing its path as
		// mPath.
		info.findViewById(R.id.button1).performClick();
		idle();
		Intent show = shadowOf(screen).getNextStartedActivity();
		assertEquals(ManagerSdCardActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(zeta.getPath(), show.getStringExtra("mPath"));

		// Row 0 is Alpha. Its delete finishes only after the looper is advanced by a second, and
		// only then are the file and the list checked.
		clickItem(list, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(alpha.exists());
		assertEquals("Zeta,", names(list));
	}
}
