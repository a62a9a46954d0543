/*
 * Binds media-table cursor rows into the list tab's rows and wires each row's buttons to the
 * owning AudioListFragment's listeners. newView inflates a row and attaches its listeners once,
 * while bindView runs on every rebind and hands the shared filling to bindRow, which
 * SdCardCursorAdapter also uses. playingPath is the state the fragment and the rows share. A row
 * whose DATA column equals it is drawn as playing, and only that row's seek bar and time field are
 * handed back to the fragment.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblabex.makers.ringtones.R;

/**
 * The list tab's rows (layout row_audio). The row whose file is playing shows the preview block.
 */
public class RingtoneCursorAdapter extends CursorAdapter {

    private final AudioListFragment fragment;
    /**
     * Empty until something plays, so at the start no row's DATA path matches. A change shows only
     * on rows bound after it.
     */
    private String playingPath = "";

    public RingtoneCursorAdapter(Context context, Cursor c, int flags, AudioListFragment fragment) {
        super(context, c, flags);
        this.fragment = fragment;
    }

    public String getPlayingPath() {
        return playingPath;
    }

    public void setPlayingPath(String path) {
        playingPath = path;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.row_audio, parent, false);
        // Listeners are set here and not in bindView because recycled rows keep them.
        // PlayClickListener receives this row view itself.
        row.findViewById(R.id.row_play).setOnClickListener(fragment.new PlayClickListener(row));
        row.findViewById(R.id.row_edit).setOnClickListener(fragment.new EditClickListener());
        row.findViewById(R.id.row_menu).setOnClickListener(fragment.new ItemMenuClickListener());
        row.findViewById(R.id.btn_stop_preview).setOnClickListener(fragment.new StopClickListener());
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only the playing row passes its seek bar and time view on, so the fragment updates
        // whichever view currently shows that file.
        if (bindRow(view, context, cursor, playingPath)) {
            fragment.bindSeekBar(view.findViewById(R.id.seekbar_preview));
            fragment.updateDuration(view.findViewById(R.id.time_size_preview));
        }
    }

    /**
     * Fills what both lists' rows show: title, artist and album when the setting asks for them,
     * the type icon, and the preview block on the playing row. Returns whether the row is playing.
     */
    static boolean bindRow(View view, Context context, Cursor cursor, String playingPath) {
        ((TextView) view.findViewById(R.id.row_title)).setText(
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        TextView artistAlbum = view.findViewById(R.id.row_artist_album);
        if (SettingsUtils.showArtistAlbum(context)) {
            String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
            String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
            // Joins whatever is present. Artist "A" and album "B" give "A - B", a null album gives
            // "A", and a null artist gives the album.
            artistAlbum.setText(artist == null ? album : album == null ? artist : artist + " - " + album);
            artistAlbum.setVisibility(View.VISIBLE);
        } else {
            artistAlbum.setVisibility(View.GONE);
        }

        // The same flag order as the type dialog: ringtone, alarm, notification, else music.
        int icon = android.R.drawable.ic_lock_silent_mode_off;
        // The flags are checked in order, so a file flagged as both ringtone and alarm gets the
        // incoming-call icon. A file with no flag keeps the music icon.
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)) != 0) {
            icon = android.R.drawable.sym_call_incoming;
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)) != 0) {
            icon = android.R.drawable.ic_lock_idle_alarm;
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) != 0) {
            icon = android.R.drawable.ic_popup_reminder;
        }
        ImageView rowIcon = view.findViewById(R.id.row_icon);
        rowIcon.setImageResource(icon);
        rowIcon.setVisibility(View.VISIBLE);

        // Compares with equals on playingPath, so a null DATA value counts as not playing.
        // playingPath itself must not be null.
        boolean playing = playingPath.equals(
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        ((ImageView) view.findViewById(R.id.row_play)).setImageResource(
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        view.findViewById(R.id.row_preview).setVisibility(playing ? View.VISIBLE : View.GONE);
        return playing;
    }
}
