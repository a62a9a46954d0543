package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class SettingsUtils {

    private static final String PREFS = "settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True once the feedback mail was opened. */
    public static boolean isFeedbackDisabled(Context context) {
        return prefs(context).getBoolean("feedback_sent", false);
    }

    static void setFeedbackDisabled(Context context) {
        prefs(context).edit().putBoolean("feedback_sent", true).apply();
    }

    /** Whether the lists query and show artist and album. */
    public static boolean showArtistAlbum(Context context) {
        return prefs(context).getBoolean("show_artist_album", true);
    }

    public static void setShowArtistAlbum(Context context, boolean show) {
        prefs(context).edit().putBoolean("show_artist_album", show).apply();
    }

    /** Where saved tones go: the work folder; the editors add the type's folder. */
    public static String getStoragePath(Context context) {
        return AppState.getWorkFolder();
    }

    public static boolean hasStorageAccess(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStorageAccess(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
    }

    public static void setStorageError(Context context, boolean error) {
        prefs(context).edit().putBoolean("storage_error", error).apply();
    }
}
