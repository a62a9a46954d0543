// SKELETON
package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FilteredCursor extends CursorWrapper {
    public FilteredCursor(Cursor cursor, boolean existingOnly) {
        super(cursor);
    }
}
