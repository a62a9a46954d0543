// Stands in for the platform's contacts provider (authority "com.android.contacts") on the
// Robolectric host: one SQLite table (_id, display_name, custom_ringtone) behind
// ContactsContract.Contacts.CONTENT_URI and CONTENT_URI/<id>.
package unnamed.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // With no database name, the table lives in memory and each provider instance starts
        // empty.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, custom_ringtone TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) return selection;
        String byId = "_id=" + Long.parseLong(segments.get(1));
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Cursor c = db.query("contacts", projection, where(uri, selection), args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/contact"
                : "vnd.android.cursor.item/contact";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting straight into contacts works here, unlike the platform provider, which throws
        // because contacts come only from raw contacts.
        Uri row = ContentUris.withAppendedId(uri, db.insertOrThrow("contacts", null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("contacts", values, where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("contacts", where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }
}
