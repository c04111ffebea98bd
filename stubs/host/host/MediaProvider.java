/*
 * Stand-in for the system media provider, which Robolectric does not have. Register it for the
 * authority "media" (Robolectric.setupContentProvider). Images inserted into
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI get a row in SQLite (_id, _display_name, mime_type,
 * relative_path, date_added) and a file of their own, which openFile hands out for reading and
 * writing; query and delete work on that table. It keeps no thumbnails: a query on a thumbnails Uri
 * answers with no rows, so that a caller (Glide) decodes the image itself.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase db;
    private File dir;

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, " + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                + MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, " + MediaStore.MediaColumns.DATE_ADDED + " INTEGER)");
        return true;
    }

    /**
     * The selection for a collection Uri, or for one row when the Uri ends with its id.
     */
    private String select(Uri uri, String selection, String[] args, List<String> outArgs) {
        if (args != null) {
            outArgs.addAll(Arrays.asList(args));
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            outArgs.add(last);
            return (selection == null ? "" : "(" + selection + ") AND ") + MediaStore.MediaColumns._ID + " = ?";
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().contains("thumbnails")) {
            return new MatrixCursor(projection);
        }
        List<String> args = new ArrayList<>();
        String where = select(uri, selection, selectionArgs, args);
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert(TABLE, null, row);
        return id == -1 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                new File(dir, id).delete();
                count += db.delete(TABLE, MediaStore.MediaColumns._ID + " = ?", new String[]{id});
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No image " + uri);
            }
            return ParcelFileDescriptor.open(new File(dir, cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
