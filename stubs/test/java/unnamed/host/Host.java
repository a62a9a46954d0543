// Stands in for a device's state on the Robolectric host: mounted external storage, the media and
// contacts providers, media durations and granted permissions; places audio files in the emulated
// storage and the media table. Tests call Host.setUp() first (in @Before).
package unnamed.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import unnamed.AppState;

public final class Host {
    private Host() {
    }

    /**
     * Mounts storage, registers both providers and media durations, grants the app's permissions,
     * points AppState's temporary files at this test's storage.
     */
    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppState.tempWavPath = storage() + "/ReRingtoneEditor/temp.wav";
        AppState.tempMp3Path = storage() + "/ReRingtoneEditor/temp.mp3";
        Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        MediaDurations.install();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** The emulated external storage root. */
    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** Copies the file into <storage>/Music, inserts its media row; returns the copy. */
    public static File placeAudio(File source) {
        File copy = new File(storage(), "Music/" + source.getName());
        try {
            copy.getParentFile().mkdirs();
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        addMediaRow(copy);
        return copy;
    }

    /** Inserts the media row of a file (title, artist, album from its tags, else the name). */
    public static Uri addMediaRow(File file) {
        Map<String, String> tags = MediaDurations.probe(file.getPath());
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.MediaColumns.TITLE, tags.getOrDefault("title", dot > 0 ? name.substring(0, dot) : name));
        v.put(MediaStore.Audio.Media.ARTIST, tags.get("artist"));
        v.put(MediaStore.Audio.Media.ALBUM, tags.get("album"));
        v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name.substring(dot + 1).toLowerCase()));
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.Audio.Media.DURATION, MediaDurations.durationMs(file));
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        MediaDurations.describe(file.getPath());
        return app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Writes a sine tone of the given length with ffmpeg; the format follows the name's extension. */
    public static File makeTone(File out, double seconds) {
        out.getParentFile().mkdirs();
        try {
            Process p = new ProcessBuilder(System.getProperty("ffmpeg.path", "ffmpeg"),
                    "-v", "error", "-y", "-f", "lavfi", "-i",
                    "sine=frequency=440:sample_rate=44100:duration=" + seconds, out.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed for " + out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    /** Adds a contact; returns its id. */
    public static long addContact(String name) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri row = app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
        return Long.parseLong(row.getLastPathSegment());
    }

    static String mimeType(String ext) {
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/x-wav";
            case "m4a": case "aac": return "audio/mp4";
            case "ogg": case "opus": return "audio/ogg";
            case "flac": return "audio/flac";
            case "amr": return "audio/amr";
            case "3gp": return "audio/3gpp";
            default: return "audio/" + ext;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
