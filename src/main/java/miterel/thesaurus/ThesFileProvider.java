/*
 * Serves one backup file from the app's cache directory to other apps through content URIs. query
 * answers metadata requests with a single row: the URI's last path segment as the display name and
 * an unknown size. openFile returns a read-only descriptor only when that segment is
 * "thesaurus.backup" and the file exists under cache/backup. Otherwise it throws
 * FileNotFoundException. getType reports a MIME type from a string resource, and insert, delete
 * and update change nothing.
 */
package miterel.thesaurus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class ThesFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // without a projection, the display name and size columns are returned
        if (projection == null) {
            projection = new String[] { OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE };
        }

        // find indices of requested columns
        int displayNameIndex = -1;
        int sizeIndex = -1;
        // Only the last matching position is kept if a column name repeats. Requested columns
        // other than these two stay null in the row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                displayNameIndex = i;
            if (OpenableColumns.SIZE.equals(projection[i]))
                sizeIndex = i;
        }

        // build up a cursor and a single row containing the result values
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < values.length; i++) {
            if (i == displayNameIndex)
                values[i] = uri.getLastPathSegment();
            if (i == sizeIndex)
                values[i] = null; // size is left unknown
        }
        cursor.addRow(values);
        return cursor;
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

    @Override    
    public String getType(Uri uri) {
        return getContext().getString(R.string.backup_mimetype);
    }

    @Override    
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor f = null;
        // Any other last segment, or a missing directory or file, leaves f null and ends in the
        // exception below.
        if ("thesaurus.backup".equals(uri.getLastPathSegment())) {
            File backup = new File(getContext().getCacheDir(), "backup");
            if (backup.exists()) {
                File backup_file = new File(backup.getAbsolutePath() + File.separator + "thesaurus.backup");
                if (backup_file.exists())
                   f = ParcelFileDescriptor.open(backup_file, ParcelFileDescriptor.MODE_READ_ONLY);
                else
                    Log.d("DictFileProvider", "backup file does not exist");
            } else
                Log.d("DictFileProvider", "backup directory does not exist");
        } else
            Log.d("DictFileProvider", "requested file not found: " + uri.getLastPathSegment());
        // Throwing with the URI path, rather than returning null, reports each failed branch to
        // the caller the same way.
        if (f == null)
            throw new FileNotFoundException(uri.getPath());
        return f;
     }

 }
