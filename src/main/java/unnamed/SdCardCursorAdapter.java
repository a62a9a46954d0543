// SKELETON
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class SdCardCursorAdapter extends CursorAdapter {
    public SdCardCursorAdapter(Context context, Cursor c, int flags, SdCardFragment fragment) {
        super(context, c, flags);
    }
    public String getPlayingPath() { return ""; }
    public void setPlayingPath(String path) {}
    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) { return null; }
    @Override public void bindView(View view, Context context, Cursor cursor) {}
}
