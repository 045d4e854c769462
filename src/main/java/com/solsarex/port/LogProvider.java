package com.solsarex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's own files read-only at content://<package>.logs/<name>: update.apk from the
 * updates folder, any other name from the external files folder (the logs StartupTask writes).
 */
public class LogProvider extends ContentProvider {
    public static final String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    public File file(Uri uri) {
        String name = new File(uri.getPath()).getName();
        File dir = getContext().getExternalFilesDir(null);
        return new File(name.equals("update.apk") ? new File(dir, "updates") : dir, name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = file(uri);
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[]{f.getName(), f.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = file(uri).getName();
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // The files are only read: nothing can be inserted, changed or deleted through this provider.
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
