/*
 * Checks the documents screen. Text and PDF files are listed by name while a PNG is left out, a
 * text row opens in the document viewer's web view, and a PDF row opens through a dialog with a
 * generic type before the list is handed to checkRowOperations. Further tests check that a delete
 * that cannot happen keeps its row and shows a failure toast, and that the text editor closes on a
 * path it cannot read.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.file.manager.AppState;
import app.file.manager.R;
import ibnn.file.manager.manage.DocumentViewActivity;
import ibnn.file.manager.manage.TextViewActivity;

@RunWith(RobolectricTestRunner.class)
public class DocsTest {

	@Test
	public void docsListOpensAndManagesDocuments() throws Exception {
		File a = file("Documents/a.txt"), b = file("Download/b.pdf");
		FileWriter w = new FileWriter(a);
		w.write("hello");
		w.close();
		b.createNewFile();
		png("Documents/c.png", 5, 5);
		final DocsListDetailActivity docs = open(main(), R.id.main_docs);
		final ListView list = (ListView) docs.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> list.getAdapter() != null);
		// Only a.txt and b.pdf are listed, in this order; c.png gets no row.
		assertEquals(Arrays.asList("a.txt", "b.pdf"), Arrays.asList(rowText(list, 0, R.id.name), rowText(list, 1, R.id.name)));
		clickItem(list, 0);
		DocumentViewActivity viewer = next(docs);
		assertEquals("file://" + a.getPath(), shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
		clickItem(list, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.general).performClick();
		Intent pdf = shadowOf(docs).getNextStartedActivity();
		assertEquals(Uri.fromFile(b), pdf.getData());
		assertEquals("*/*", pdf.getType());
		checkRowOperations(docs, list, a, "z.txt");
	}

	@Test
	public void aDocumentThatCannotBeDeletedStaysListedAndTheFailureShows() throws Exception {
		File a = file("Documents/a.txt");
		a.createNewFile();
		final DocsListDetailActivity docs = open(main(), R.id.main_docs);
		final ListView list = (ListView) docs.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> list.getAdapter() != null);
		assertTrue(a.delete() && new File(a, "b.txt").mkdirs()); // now a folder with content: no delete takes it
		pick(docs, list, "a.txt", R.id.menu_delete);
		waitFor(() -> docs.findViewById(R.id.button1) != null);
		// Confirming with button1 must produce the failed toast, and the row must still be listed
		// afterwards.
		docs.findViewById(R.id.button1).performClick();
		waitFor(() -> docs.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> row(list, "a.txt") >= 0);
	}

	@Test
	public void theTextEditorClosesOnAFileItCannotRead() throws Exception {
		// The editor takes its path from AppState.currentFilePath; the test writes nothing to that
		// path.
		AppState.currentFilePath = file("Documents/gone.txt").getPath();
		TextViewActivity editor = Robolectric.buildActivity(TextViewActivity.class).setup().get();
		assertTrue(editor.isFinishing()); // an empty editor would save its nothing over the file
		assertEquals(editor.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
	}
}
