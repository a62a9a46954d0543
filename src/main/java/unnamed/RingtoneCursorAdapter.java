// SKELETON
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class RingtoneCursorAdapter extends CursorAdapter {
    public RingtoneCursorAdapter(Context context, Cursor c, int flags, AudioListFragment fragment) {
        super(context, c, flags);
    }
    public Cursor a() { return getCursor(); }
    public void a(Cursor cursor) { changeCursor(cursor); }
    public String getPlayingPath() { return ""; }
    public void setPlayingPath(String path) {}
    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) { return null; }
    @Override public void bindView(View view, Context context, Cursor cursor) {}
}
