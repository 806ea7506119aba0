// Stand-in for the support library's DocumentFile (android.support.v4.provider.DocumentFile) on DocumentsContract tree URIs.
package android.support.v4.b;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

public class a_2 {

	private final Context context;
	private Uri uri;

	a_2(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	// fromTreeUri: the document the tree URI grants
	public static a_2 a(Context context, Uri treeUri) {
		return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
	}

	// getUri
	public Uri a() {
		return uri;
	}

	// createDirectory, null if it failed
	public a_2 a(String name) {
		return a(DocumentsContract.Document.MIME_TYPE_DIR, name);
	}

	// createFile, null if it failed
	public a_2 a(String mimeType, String name) {
		try {
			Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
			return created != null ? new a_2(context, created) : null;
		} catch (Exception e) {
			return null;
		}
	}

	// findFile: the child with this display name, or null
	public a_2 b(String name) {
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(children, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				if (name.equals(cursor.getString(1)))
					return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	// delete
	public boolean c() {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			return false;
		}
	}

	// renameTo
	public boolean c(String name) {
		try {
			Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
			if (renamed != null)
				uri = renamed;
			return renamed != null;
		} catch (Exception e) {
			return false;
		}
	}
}
