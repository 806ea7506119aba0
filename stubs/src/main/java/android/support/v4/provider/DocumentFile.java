// Stand-in for the support library's DocumentFile on DocumentsContract tree URIs.
package android.support.v4.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * In the support library, DocumentFile is abstract and fromTreeUri hands back a tree-backed
 * subclass. This stub is instead one concrete class that always wraps the built document URI.
 */
public class DocumentFile {

	private final Context context;
	private Uri uri;

	DocumentFile(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	// the document the tree URI grants
	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
	}

	public Uri getUri() {
		return uri;
	}

	// null if it failed
	public DocumentFile createDirectory(String name) {
		return createFile(DocumentsContract.Document.MIME_TYPE_DIR, name);
	}

	// null if it failed
	public DocumentFile createFile(String mimeType, String name) {
		try {
			Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
			return created != null ? new DocumentFile(context, created) : null;
		} catch (Exception e) {
			return null;
		}
	}

	// the child with this display name, or null
	public DocumentFile findFile(String name) {
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(children, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				if (name.equals(cursor.getString(1)))
					return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public boolean delete() {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean renameTo(String name) {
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
