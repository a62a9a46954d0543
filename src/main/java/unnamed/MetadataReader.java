package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * The title and artist of an audio file: from its row in the media table when there is one, else
 * the file name without its extension as the title.
 */
public class MetadataReader {

    public String title;
    public String artist;

    public MetadataReader(Context context, String path) {
        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.getContentUriForPath(path),
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                title = c.getString(0);
                artist = c.getString(1);
            }
            c.close();
        }
        if (title == null) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            title = dot > 0 ? name.substring(0, dot) : name;
        }
    }
}
