// Stands in for the platform's MediaStore provider (authority "media") on the Robolectric host:
// one SQLite audio table behind content://media/<volume>/audio/media[/<id>] (external and internal
// alike). Projection, selection, arguments and sort order go to SQLite unchanged.
package unnamed.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import java.io.File;
import java.util.List;
import java.util.Locale;

public class MediaProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The helper is given no database name, so SQLite keeps this table in memory and each
        // provider instance starts with an empty audio table, unlike the device's media provider,
        // whose table persists between runs.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " title TEXT, title_key TEXT, artist TEXT, album TEXT, _display_name TEXT,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0,"
                        + " mime_type TEXT, _size INTEGER, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The row's id when the URI ends in /<id>, else null. */
    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 3 ? segments.get(3) : null;
    }

    private static String where(Uri uri, String selection) {
        if (id(uri) == null) return selection;
        String byId = "_id=" + Long.parseLong(id(uri));
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    private static void fill(ContentValues values) {
        String data = values.getAsString("_data");
        if (data != null && !values.containsKey("_display_name"))
            values.put("_display_name", new File(data).getName());
        String title = values.getAsString("title");
        if (title != null) values.put("title_key", title.toLowerCase(Locale.ROOT));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Cursor c = db.query("audio", projection, where(uri, selection), args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        if (id(uri) == null) return "vnd.android.cursor.dir/audio";
        try (Cursor c = db.rawQuery("SELECT mime_type FROM audio WHERE _id=?", new String[] {id(uri)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        fill(values);
        Uri row = ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        values = new ContentValues(values);
        fill(values);
        int n = db.update("audio", values, where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("audio", where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }
}
