/*
 * Adds each non-empty search to a string set in SharedPreferences. Duplicates collapse into one
 * entry, and the order is not kept.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the searches typed in the lists.
 */
public class SearchHistory {

    public static void save(Context context, String text) {
        if (text == null || text.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        // The set is copied before adding because the set SharedPreferences returns must not be
        // changed in place.
        Set<String> searches = new HashSet<>(prefs.getStringSet("searches", new HashSet<String>()));
        searches.add(text);
        prefs.edit().putStringSet("searches", searches).apply();
    }
}
