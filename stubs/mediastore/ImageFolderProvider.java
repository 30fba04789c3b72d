/*
 * Stand-in for the device's media store: a provider for authority "media" that answers the
 * MediaStore.Images.Media queries with the DATA paths of the picture files in one folder. The
 * external images list the folder's pictures, sorted by name, with _ID 1, 2, ...; the internal
 * images are empty; a uri ending in an id gives that picture alone. Register it with
 * Robolectric.setupContentProvider(ImageFolderProvider.class, "media") after setting folder.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

public class ImageFolderProvider extends ContentProvider {

	public static File folder;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] columns = projection != null ? projection
				: new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		MatrixCursor cursor = new MatrixCursor(columns);
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)"));
		if (files == null || !"external".equals(uri.getPathSegments().get(0)))
			return cursor;
		Arrays.sort(files);
		String id = uri.getLastPathSegment();
		for (int n = 0; n < files.length; n++) {
			if (!"media".equals(id) && !id.equals(String.valueOf(n + 1)))
				continue;
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++)
				row[c] = columns[c].equals(MediaStore.Images.Media.DATA) ? files[n].getPath() : n + 1;
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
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
