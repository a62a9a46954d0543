/*
 * Keeps saved tones in the SQLite table "ringtones" and mirrors them in an in-memory list that
 * each instance loads once. The constructor opens the database, which runs onCreate on first use,
 * and reads every row in id order. insert writes a row and appends it to the same list, so the
 * list stays in insertion order. One shared instance is kept per application context, and its
 * methods are synchronized on it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The tones the editors saved, kept across restarts. getRingtones returns the same entries each
 * time, so an entry's index in the list identifies it.
 */
public class RingtoneDatabase extends SQLiteOpenHelper {

    private static RingtoneDatabase instance;

    private final Context appContext;
    private final List<RingtoneInfo> ringtones = new ArrayList<>();

    private RingtoneDatabase(Context appContext) {
        super(appContext, "ringtones.db", null, 1);
        this.appContext = appContext;
        // A null column list returns every column in table order, and the index-based reads below
        // depend on that order: 0 is id, 1 is path, and so on through 9 is is_create.
        Cursor c = getReadableDatabase().query("ringtones", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            ringtones.add(new RingtoneInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9)));
        }
        c.close();
    }

    public static synchronized RingtoneDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context gets a fresh instance, which reloads the list from the
        // table.
        if (instance == null || instance.appContext != appContext) {
            instance = new RingtoneDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ringtones (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, title TEXT,"
                + " artist TEXT, album TEXT, is_ringtone INTEGER, is_alarm INTEGER,"
                + " is_notification INTEGER, is_music INTEGER, is_create INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insert(RingtoneInfo ringtone) {
        ContentValues values = new ContentValues();
        values.put("path", ringtone.getPath());
        values.put("title", ringtone.getTitle());
        values.put("artist", ringtone.getArtist());
        values.put("album", ringtone.getAlbum());
        values.put("is_ringtone", ringtone.getIsRingtone());
        values.put("is_alarm", ringtone.getIsAlarm());
        values.put("is_notification", ringtone.getIsNotification());
        values.put("is_music", ringtone.getIsMusic());
        values.put("is_create", ringtone.isCreate);
        // The row id that SQLite assigns is not read back, so the appended entry keeps the id it
        // was built with.
        getWritableDatabase().insert("ringtones", null, values);
        ringtones.add(ringtone);
    }

    public synchronized List<RingtoneInfo> getRingtones() {
        return ringtones;
    }
}
