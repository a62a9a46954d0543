package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide state shared by the lists and the editors.
 */
public class AppState {

    public static boolean playSelectedOnly = false;
    public static boolean wavMode = false;
    public static boolean wavReady = false;
    /** Saved path to the path of the file it was cut from. */
    public static Map<String, String> sourcePaths = new HashMap<>();
    public static String tempWavPath = getWorkFolder() + "/temp.wav";
    public static String tempMp3Path = getWorkFolder() + "/temp.mp3";

    /** The app's work folder, which the editors create: temporary files and saved tones. */
    static String getWorkFolder() {
        return Environment.getExternalStorageDirectory().getPath() + "/ReRingtoneEditor";
    }

    /** The folder the SD card tab lists. */
    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** The list tab leaves this folder out of its media query; it shows saved tones from RingtoneDatabase. */
    public static String getExcludedFolder() {
        return getWorkFolder();
    }

    /** The file's row URI in the media table, which another app can open; null when it has no row. */
    public static Uri getShareUri(Context context, File file) {
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
        Cursor c = context.getContentResolver().query(table, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null);
        try {
            return c != null && c.moveToFirst() ? Uri.withAppendedPath(table, c.getString(0)) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** "mm:ss" of the file, read from its metadata; "00:00" when it can't be read. */
    public static String getDurationText(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long seconds = 0;
        try {
            retriever.setDataSource(file.getPath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null) seconds = Long.parseLong(ms) / 1000;
            retriever.release();
        } catch (Exception e) {
            Analytics.logError(null, "DurationText: " + e.getMessage());
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
