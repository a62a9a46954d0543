/*
 * Holds one saved tone's row from the ringtones table as immutable values, in the table's column
 * order. RingtoneDatabase builds it from a cursor and reads it back field by field on insert.
 */
package unnamed;

import android.provider.MediaStore;

/**
 * A tone the editors saved.
 */
public class RingtoneInfo {

    /**
     * Set from the table's id column when loaded; it has no getter.
     */
    private final int id;
    private final String path;
    private final String title;
    private final String artist;
    private final String album;
    private final int isRingtone;
    private final int isAlarm;
    private final int isNotification;
    private final int isMusic;
    /**
     * Package-private with no getter; RingtoneDatabase.insert reads it directly.
     */
    final int isCreate;

    public RingtoneInfo(int id, String path, String title, String artist, String album,
                        int isRingtone, int isAlarm, int isNotification, int isMusic, int isCreate) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.isRingtone = isRingtone;
        this.isAlarm = isAlarm;
        this.isNotification = isNotification;
        this.isMusic = isMusic;
        this.isCreate = isCreate;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getIsRingtone() {
        return isRingtone;
    }

    public int getIsAlarm() {
        return isAlarm;
    }

    public int getIsNotification() {
        return isNotification;
    }

    public int getIsMusic() {
        return isMusic;
    }

    /** The media table URI for the file's path: the list's URI column. */
    public String getContentUri() {
        // Depends only on path. The result is the storage volume's audio table URI, not a URI for
        // this file's own row.
        return MediaStore.Audio.Media.getContentUriForPath(path).toString();
    }
}
