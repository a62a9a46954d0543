// Stands in for the platform's media decoders on the Robolectric host: MediaPlayer and
// MediaMetadataRetriever learn a file's real duration (and title, artist, album tags) from the file
// itself, read with ffprobe (on the PATH unless -Dffprobe.path names another). A FileDescriptor
// source is keyed by the path of the file it is open on (via /proc/self/fd; the offset of a partial source is not kept).
package unnamed.host;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class MediaDurations {
    private static final Map<String, Map<String, String>> probed = new HashMap<>();

    private MediaDurations() {
    }

    /** Installs the player's media info and the descriptor transform; call in each test's setup. */
    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String path = pathOf(fd);
            describe(path);
            return path;
        });
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String ms = probe(pathOf(ds)).get("duration");
            return ms == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(ms), 0);
        });
    }

    /** Registers MediaMetadataRetriever metadata for a source given by path. */
    public static void describe(String path) {
        Map<String, String> tags = probe(path);
        put(path, MediaMetadataRetriever.METADATA_KEY_DURATION, tags.get("duration"));
        put(path, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("title"));
        put(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("artist"));
        put(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("album"));
        if (tags.containsKey("duration"))
            put(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    /** The file's duration in milliseconds, or -1 when ffprobe finds none. */
    public static int durationMs(File file) {
        String ms = probe(file.getPath()).get("duration");
        return ms == null ? -1 : Integer.parseInt(ms);
    }

    private static void put(String path, int key, String value) {
        if (value != null) ShadowMediaMetadataRetriever.addMetadata(path, key, value);
    }

    /** duration (ms), title, artist, album of the file; empty when it is no media file. */
    static synchronized Map<String, String> probe(String path) {
        File f = new File(path);
        String key = path + ":" + f.lastModified() + ":" + f.length();
        Map<String, String> tags = probed.get(key);
        if (tags != null) return tags;
        tags = new HashMap<>();
        if (f.isFile()) {
            try {
                Process p = new ProcessBuilder(System.getProperty("ffprobe.path", "ffprobe"),
                        "-v", "error", "-show_entries", "format=duration:format_tags=title,artist,album",
                        "-of", "default=noprint_wrappers=1", path)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                for (String line; (line = in.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String name = line.substring(0, eq).replace("TAG:", "").toLowerCase();
                    String value = line.substring(eq + 1);
                    if (name.equals("duration")) {
                        if (value.matches("[0-9.]+"))
                            tags.put(name, String.valueOf(Math.round(Double.parseDouble(value) * 1000)));
                    } else {
                        tags.put(name, value);
                    }
                }
                p.waitFor();
            } catch (Exception e) {
                throw new RuntimeException("ffprobe " + path, e);
            }
        }
        probed.put(key, tags);
        return tags;
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
        } catch (Exception e) {
            throw new RuntimeException("no path for " + fd, e);
        }
    }

    private static String pathOf(DataSource ds) {
        String source;
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            source = (String) f.get(ds);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        if (source.startsWith("file:")) return Uri.parse(source).getPath();
        if (source.startsWith("content:")) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(Uri.parse(source), new String[] {"_data"}, null, null, null)) {
                if (c != null && c.moveToFirst()) return c.getString(0);
            }
        }
        return source;
    }
}
