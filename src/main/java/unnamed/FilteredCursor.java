/*
 * Builds, once at construction, a table from filtered positions to positions in the wrapped
 * cursor. Every move goes through that table, so column reads land on the mapped row. Its own
 * position runs from -1, before first, to count, after last.
 */
package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.io.File;

/**
 * The list's cursor seen through a filter: when existingOnly is true, only the rows whose DATA
 * file exists; otherwise every row.
 */
public class FilteredCursor extends CursorWrapper {

    /**
     * rows[i] is the wrapped position of the i-th kept row; only the first count entries are
     * filled.
     */
    private final int[] rows;
    private final int count;
    private int position = -1;

    public FilteredCursor(Cursor cursor, boolean existingOnly) {
        super(cursor);
        rows = new int[cursor.getCount()];
        int data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        int n = 0;
        // Rewinds first so the loop visits every row, whatever position the cursor arrived at.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // With wrapped rows 0 to 3 and row 2's file missing, rows begins 0, 1, 3 and count is
            // 3.
            if (!existingOnly || new File(cursor.getString(data)).exists()) {
                rows[n++] = cursor.getPosition();
            }
        }
        count = n;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int to) {
        if (to < 0) {
            position = -1;
            super.moveToPosition(-1);
            return false;
        }
        if (to >= count) {
            position = count;
            // Parks the wrapped cursor past its own last row, so it is not left on a readable row
            // while this view reports after last.
            super.moveToPosition(super.getCount());
            return false;
        }
        position = to;
        return super.moveToPosition(rows[to]);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(count - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return count > 0 && position == 0;
    }

    @Override
    public boolean isLast() {
        return count > 0 && position == count - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty view counts as both before first and after last.
        return count == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return count == 0 || position == count;
    }
}
