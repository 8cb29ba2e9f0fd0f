/*
 * Stand-in for Android's storage provider behind the document-tree picker, a part of the host system
 * that is not rebuilt: a plain ContentProvider over local folders, whose document IDs are absolute
 * paths. It answers the document queries, android:createDocument and openFile.
 */
package ch.renvilia.dlnacamsync.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DocumentTreeProvider extends ContentProvider {
	public static final String AUTHORITY = "ch.renvilia.dlnacamsync.stubs.documents";

	// What the picker hands back for this folder
	public static Uri treeUri(File folder) {
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = new File(DocumentsContract.getDocumentId(uri));
		File[] files = uri.getPath().endsWith("/children") ? file.listFiles() : new File[] {file};
		MatrixCursor cursor = new MatrixCursor(projection);
		for (File f : files == null ? new File[0] : files) {
			if (f.exists()) {
				cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath())
						.add(Document.COLUMN_DISPLAY_NAME, f.getName())
						.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
			}
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
			return super.call(method, arg, extras);
		}
		Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
		File file = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
		try {
			// Always creates a plain file, ignoring the requested MIME type, and reuses an
			// existing file of that name; Android's provider makes a folder for the directory type
			// and picks a unique name instead.
			file.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Bundle out = new Bundle();
		out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, file.getAbsolutePath()));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// Android's DocumentsProvider answers with the document's MIME type here; this stub gives
		// null.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
