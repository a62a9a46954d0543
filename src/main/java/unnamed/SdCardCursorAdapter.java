/*
 * Binds the SD card tab's cursor rows the same way RingtoneCursorAdapter does, reusing its static
 * bindRow, but wires the buttons to SdCardFragment's listeners. Its own playingPath decides which
 * row is playing. Only that row's seek bar and time view reach the fragment, through setupSeekBar
 * and updateDuration.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.oblabex.makers.ringtones.R;

/**
 * The SD card tab's rows, the same row layout as the list tab's.
 */
public class SdCardCursorAdapter extends CursorAdapter {

    private final SdCardFragment fragment;
    /**
     * Empty until the fragment sets a playing file. It is kept apart from the list tab's path.
     */
    private String playingPath = "";

    public SdCardCursorAdapter(Context context, Cursor c, int flags, SdCardFragment fragment) {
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
        row.findViewById(R.id.row_play).setOnClickListener(fragment.new PlayClickListener(row));
        row.findViewById(R.id.row_edit).setOnClickListener(fragment.new EditClickListener());
        // This tab uses MenuClickListener, where the list tab uses ItemMenuClickListener.
        row.findViewById(R.id.row_menu).setOnClickListener(fragment.new MenuClickListener());
        row.findViewById(R.id.btn_stop_preview).setOnClickListener(fragment.new StopClickListener());
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (RingtoneCursorAdapter.bindRow(view, context, cursor, playingPath)) {
            fragment.setupSeekBar(view.findViewById(R.id.seekbar_preview));
            fragment.updateDuration(view.findViewById(R.id.time_size_preview));
        }
    }
}
