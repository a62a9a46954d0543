/*
 * Writes events at info level and errors at error level, both under one log tag.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Events and errors, to the log.
 */
public class Analytics {

    private static final String TAG = "Ringtones";

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logError(Context context, String error) {
        Log.e(TAG, error);
    }
}
