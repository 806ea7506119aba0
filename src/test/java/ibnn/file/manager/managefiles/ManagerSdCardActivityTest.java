/*
 * Tests the storage browser end to end under Robolectric: listing and view modes, opening files in
 * the matching viewer, selection, clipboard, delete, rename, new folder, zip creation, archive
 * extraction and browsing, passwords, share and open-with. browse opens the browser from the main
 * screen and fills the fields the other instance helpers use, so every test calls it before them.
 * Most actions finish in the background, so helpers wait for the loading bar to hide, and for a
 * name to appear or vanish, before the next step. Archives are built on the fly: zip through
 * zip4j, optionally AES-encrypted, and rar by writing a one-file archive byte by byte.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.file.manager.AppState;
import app.file.manager.R;
import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;
import ibnn.file.manager.manage.DocumentViewActivity;
import ibnn.file.manager.manage.TextViewActivity;
import ibnn.file.manager.manage.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagerSdCardActivityTest {

	/**
	 * Set by browse and read by every instance helper; null until browse runs.
	 */
	private ManagerSdCardActivity a;
	private ListView list;

	/** Opens the browser from the main screen's storage tile. */
	private void browse() throws Exception {
		a = open(main(), R.id.sdcard_1);
		list = (ListView) a.findViewById(R.id.folder_file_lock_list);
		loaded();
	}

	private void loaded() throws Exception {
		// The loading bar hides once a listing or operation finishes, and every step after a load
		// waits here.
		waitFor(() -> a.findViewById(R.id.barloading).getVisibility() == View.GONE);
	}

	private void enter(String name) throws Exception {
		clickItem(list, row(list, name));
		loaded();
	}

	private void waitShown(String name, boolean shown) throws Exception {
		// Both conditions must hold together, so a name seen while a load is still running does
		// not end the wait.
		waitFor(() -> (row(list, name) >= 0) == shown && a.findViewById(R.id.barloading).getVisibility() == View.GONE);
	}

	private static File text(String path, String content) throws Exception {
		File f = file(path);
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void browsesFoldersAsListOrGridWithPathBarAndUp() throws Exception {
		// x.txt sits in Docs/Sub so entering Docs lists Sub; the root holds Docs and b.txt, the
		// two grid items counted after going back up.
		text("Docs/Sub/x.txt", "x");
		text("b.txt", "b");
		browse();
		assertEquals(0, row(list, "Docs"));
		assertEquals(1, row(list, "b.txt"));
		enter("Docs");
		assertEquals(0, row(list, "Sub"));
		LinearLayout path = (LinearLayout) a.findViewById(R.id.path);
		assertEquals("Docs", ((TextView) path.getChildAt(path.getChildCount() - 1).findViewById(R.id.path_text)).getText().toString());
		// imageButton2 switches to the grid, which stays in use after going up.
		a.findViewById(R.id.imageButton2).performClick();
		GridView grid = (GridView) a.findViewById(R.id.folder_file_lock_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		a.onBackPressed();
		loaded();
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void opensTextAndSavesAnEdit() throws Exception {
		File f = text("notes.txt", "old");
		browse();
		clickItem(list, row(list, "notes.txt"));
		TextViewActivity viewer = next(a);
		EditText edit = (EditText) viewer.findViewById(R.id.editText1);
		// The viewer shows the text with a trailing newline, while saving writes exactly the
		// edited text.
		assertEquals("old\n", edit.getText().toString());
		edit.setText("new");
		viewer.findViewById(R.id.imageButton).performClick();
		assertEquals("new", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void opensFilesInTheirViewers() throws Exception {
		String page = text("page.html", "<p>hi</p>").getPath();
		String image = png("p.png", 4, 4).getPath();
		// Audio and video files can be empty because only the launched activity and the stored
		// path are checked.
		String song = text("s.mp3", "").getPath();
		String movie = text("v.mp4", "").getPath();
		String other = text("o.dat", "").getPath();
		browse();
		clickItem(list, row(list, "page.html"));
		DocumentViewActivity doc = next(a);
		// HTML opens in an in-app web view loaded from the file URL.
		assertEquals("file://" + page, shadowOf((WebView) doc.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(ImageDetailActivity.class.getName(), started("p.png").getComponent().getClassName());
		assertEquals(image, AppState.currentPath);
		assertEquals(AudioPlayerActivity.class.getName(), started("s.mp3").getComponent().getClassName());
		assertEquals(song, AudioPlayService.audioFileLocation);
		assertEquals(VideoPlayerActivity.class.getName(), started("v.mp4").getComponent().getClassName());
		assertEquals(movie, AppState.currentVideoPath);
		clickItem(list, row(list, "o.dat"));
		// A file of unknown type brings up a dialog whose general option sends ACTION_VIEW with
		// the file Uri.
		dialog().findViewById(R.id.general).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(other)), view.getData());
	}

	/**
	 * Clicks the row and takes the intent it started, so each call checks only its own launch.
	 */
	private Intent started(String name) {
		clickItem(list, row(list, name));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void selectsItemsAndShowsDetails() throws Exception {
		text("a.txt", "abc");
		text("b.txt", "de");
		browse();
		// A long click starts selection; the later plain click adds b.txt instead of opening it.
		longClickItem(list, row(list, "a.txt"));
		assertEquals(1, a.selectedPaths.size());
		clickItem(list, row(list, "b.txt"));
		assertEquals(2, a.selectedPaths.size());
		a.OnClickSelectAll(null);
		assertEquals(list.getAdapter().getCount(), a.selectedPaths.size());
		a.OnClickShowMenu(null);
		a.findViewById(R.id.menu_details).performClick();
		String details = ((TextView) dialog().findViewById(R.id.dMessage)).getText().toString();
		// 5 B is the 3 bytes of a.txt plus the 2 of b.txt, and the item count follows the
		// selection after select all.
		assertTrue(details, details.contains("5 B") && details.contains(a.selectedPaths.size() + " " + a.getString(R.string.items)));
	}

	@Test
	public void copiesOrCutsThenPastesIntoAnotherFolder() throws Exception {
		text("x.txt", "x");
		text("A/y.txt", "y");
		// mkdirs on this path creates B with a .keep folder inside, so B exists as a paste target.
		file("B/.keep").mkdirs();
		browse();
		pick(a, list, "x.txt", R.id.menu_copy);
		enter("B");
		paste(a, list, "x.txt");
		loaded();
		a.onBackPressed();
		loaded();
		// Cutting a folder moves it with its content: B/A/y.txt must exist and A must be gone,
		// while the copied x.txt stays in both places.
		pick(a, list, "A", R.id.menu_cut);
		enter("B");
		paste(a, list, "A");
		assertTrue(file("x.txt").exists() && file("B/x.txt").exists());
		assertTrue(file("B/A/y.txt").exists() && !file("A").exists());
	}

	@Test
	public void deletesAfterConfirmation() throws Exception {
		File f = text("x.txt", "x");
		browse();
		pick(a, list, "x.txt", R.id.menu_delete);
		// The file must still exist while the confirmation list is showing; only button1 deletes
		// it.
		waitFor(() -> ((ListView) a.findViewById(R.id.listview1)).getAdapter() != null);
		assertTrue(f.exists());
		a.findViewById(R.id.button1).performClick();
		waitShown("x.txt", false);
		assertFalse(f.exists());
	}

	@Test
	public void renames() throws Exception {
		text("x.txt", "x");
		browse();
		pick(a, list, "x.txt", R.id.menu_rename);
		answer("y.txt");
		waitShown("y.txt", true);
		assertTrue(file("y.txt").exists() && !file("x.txt").exists());
	}

	@Test
	public void createsAFolder() throws Exception {
		browse();
		a.findViewById(R.id.imageButton4).performClick();
		answer("New");
		waitShown("New", true);
		assertTrue(file("New").isDirectory());
	}

	@Test
	public void emptyNamesChangeNothing() throws Exception {
		text("x.txt", "x");
		browse();
		pick(a, list, "x.txt", R.id.menu_rename);
		// A blank rename and an empty folder name must change nothing: the folder still holds only
		// x.txt and no toast appears.
		answer(" ");
		loaded();
		a.findViewById(R.id.imageButton4).performClick();
		answer("");
		loaded();
		assertArrayEquals(new String[] { "x.txt" }, file("x.txt").getParentFile().list());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void zipsSelectedItemsWithAndWithoutPassword() throws Exception {
		text("a.txt", "a");
		text("b.txt", "b");
		browse();
		longClickItem(list, row(list, "a.txt"));
		clickItem(list, row(list, "b.txt"));
		a.OnClickShowMenu(null);
		a.findViewById(R.id.menu_zip).performClick();
		// With two items selected, the name prompt's answer both gives both.zip with two
		// unencrypted entries.
		answer("both");
		waitShown("both.zip", true);
		pick(a, list, "a.txt", R.id.menu_zip);
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.editText1)).setText("secret");
		((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(true);
		((EditText) d.findViewById(R.id.editText2)).setText("pw");
		// editText1 names the archive and checkBox1 turns on the password from editText2; the test
		// then decrypts secret.zip with pw to check it.
		d.findViewById(R.id.button1).performClick();
		waitShown("secret.zip", true);
		assertEquals(2, new ZipFile(file("both.zip")).getFileHeaders().size());
		assertFalse(new ZipFile(file("both.zip")).isEncrypted());
		ZipFile secret = new ZipFile(file("secret.zip"), "pw".toCharArray());
		assertTrue(secret.isEncrypted());
		secret.extractAll(file("out").getPath());
		assertEquals("a", new String(Files.readAllBytes(file("out/a.txt").toPath())));
	}

	private static void zip(String path, String password) throws Exception {
		ZipParameters p = new ZipParameters();
		// Encryption is switched on only when a password is given; the AES setting matters only
		// then.
		p.setEncryptFiles(password != null);
		p.setEncryptionMethod(EncryptionMethod.AES);
		// Each call writes src/in.txt as the single entry, so extracting yields in.txt.
		new ZipFile(file(path), password == null ? null : password.toCharArray()).addFile(text("src/in.txt", "in"), p);
	}

	/** A stored RAR 4 archive of one file: marker block, archive header, file header (with CRCs), data. */
	private static void rar(String path, String name, byte[] data) throws Exception {
		// A 13-byte block: a zero two-byte CRC slot filled in later, a type byte, flags, then its
		// own size 13; the last six bytes stay zero.
		ByteBuffer main = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).put((byte) 0x73).putShort((short) 0).putShort((short) 13);
		// The data CRC goes into the file header before the same CRC32 object is reset for the
		// header checksums.
		CRC32 crc = new CRC32();
		crc.update(data);
		// Header size is 32 plus the name length, 43 for fromrar.txt; the size uses name.length()
		// but the bytes come from name.getBytes(), so names must be one byte per character or the
		// buffer overflows.
		ByteBuffer head = ByteBuffer.allocate(32 + name.length()).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).put((byte) 0x74).putShort((short) 0x8000)
				.putShort((short) (32 + name.length())).putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0)
				.put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(0x20).put(name.getBytes());
		FileOutputStream out = new FileOutputStream(file(path));
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		for (ByteBuffer b : new ByteBuffer[] { main, head }) {
			// Each block's CRC covers its bytes from offset 2 to the end, and its low 16 bits
			// replace the slot at offset 0 before the block is written.
			crc.reset();
			crc.update(b.array(), 2, b.capacity() - 2);
			out.write(b.putShort(0, (short) crc.getValue()).array());
		}
		out.write(data);
		out.close();
	}

	@Test
	public void extractsZipAndRarHereOrIntoANewFolder() throws Exception {
		zip("plain.zip", null);
		rar("r.rar", "fromrar.txt", "rar".getBytes());
		browse();
		pick(a, list, "plain.zip", R.id.menu_zip);
		// textView1 extracts next to the archive; textView2 asks for a folder name and extracts
		// into it.
		dialog().findViewById(R.id.textView1).performClick();
		waitShown("in.txt", true);
		pick(a, list, "plain.zip", R.id.menu_zip);
		dialog().findViewById(R.id.textView2).performClick();
		answer("unzipped");
		waitFor(() -> file("unzipped/in.txt").exists());
		loaded();
		pick(a, list, "r.rar", R.id.menu_zip);
		dialog().findViewById(R.id.textView1).performClick();
		waitShown("fromrar.txt", true);
		assertEquals("rar", new String(Files.readAllBytes(file("fromrar.txt").toPath())));
	}

	@Test
	public void extractsRarHereInTheBackground() throws Exception {
		rar("r.rar", "fromrar.txt", "rar".getBytes());
		browse();
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTask work held on a paused executor shows extraction runs in the background:
		// nothing exists until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		pick(a, list, "r.rar", R.id.menu_zip);
		dialog().findViewById(R.id.textView1).performClick();
		assertFalse(file("fromrar.txt").exists());
		background.runAll();
		assertTrue(file("fromrar.txt").exists());
	}

	@Test
	public void browsesInsideZipAndRarAndComesBack() throws Exception {
		zip("plain.zip", null);
		rar("r.rar", "fromrar.txt", "rar".getBytes());
		browse();
		// Clicking an archive lists its entries in place, and back returns to the containing
		// folder.
		clickItem(list, row(list, "plain.zip"));
		waitShown("in.txt", true);
		a.onBackPressed();
		waitShown("plain.zip", true);
		clickItem(list, row(list, "r.rar"));
		waitShown("fromrar.txt", true);
		a.onBackPressed();
		waitShown("r.rar", true);
	}

	/** Answers the password prompt once it shows. */
	private static void password(String password) throws Exception {
		// Waits for a showing dialog with an input field before answering it.
		waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.editText1) != null);
		answer(password);
	}

	private void failureShown() throws Exception {
		waitFor(() -> a.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		// Clearing toasts keeps the next failureShown from matching this one.
		ShadowToast.reset();
	}

	@Test
	public void wrongZipPasswordIsReported() throws Exception {
		zip("enc.zip", "pw");
		browse();
		pick(a, list, "enc.zip", R.id.menu_zip);
		dialog().findViewById(R.id.textView1).performClick();
		// A wrong password while extracting reports failure and extracts nothing.
		password("wrong");
		failureShown();
		loaded();
		assertFalse(file("in.txt").exists());
		clickItem(list, row(list, "enc.zip"));
		// While browsing, a wrong password reports failure and the prompt comes back; pw then
		// lists in.txt.
		password("wrong");
		failureShown();
		password("pw");
		waitShown("in.txt", true);
	}

	@Test
	public void sharesAndOpensWith() throws Exception {
		File f = text("x.txt", "x");
		browse();
		pick(a, list, "x.txt", R.id.menu_share);
		// Share goes through a chooser whose EXTRA_INTENT is an ACTION_SEND with the file Uri,
		// while open-with sends ACTION_VIEW directly.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
		pick(a, list, "x.txt", R.id.menu_openwith);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(f), view.getData());
	}
}
