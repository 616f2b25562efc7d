/*
 * Read-only content provider that exposes downloaded APKs from the cache "updates" folder through
 * content URIs. Every entry point first maps the URI through file(), which throws on anything
 * malformed.
 */
package app.ixnoza.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
  static final String AUTHORITY = "app.ixnoza.android.updates";
  static final String TYPE = "application/vnd.android.package-archive";

  @Override public boolean onCreate() { return true; }

  private File file(Uri uri) {
    String name = uri.getLastPathSegment();
    // Accepts one path segment of 64 lowercase hex characters plus ".apk", and the whole path must
    // be exactly that segment, so "/sub/<name>" is refused.
    if (name == null || !name.matches("[0-9a-f]{64}\\.apk") || !("/" + name).equals(uri.getPath())) {
      throw new IllegalArgumentException("Invalid update");
    }
    return new File(new File(getContext().getCacheDir(), "updates"), name);
  }

  @Override public String getType(Uri uri) {
    // Called only for its check: an invalid URI throws instead of reporting the APK type.
    file(uri);
    return TYPE;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only "r" is accepted, so nothing can write to or truncate the file through this provider.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
    File file = file(uri);
    if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(columns);
    MatrixCursor.RowBuilder row = cursor.newRow();
    for (String column : columns) {
      // Unknown columns get null, and the display name is always "UDo.apk" whatever the hash.
      row.add(OpenableColumns.SIZE.equals(column) ? file.length()
          : OpenableColumns.DISPLAY_NAME.equals(column) ? "UDo.apk" : null);
    }
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
