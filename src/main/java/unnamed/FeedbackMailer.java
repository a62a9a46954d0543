/*
 * Starts a mail app for a result under the given request code, with the address as a mailto URI
 * and the subject as an extra.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a feedback mail once; afterwards SettingsUtils.isFeedbackDisabled is true.
 */
public class FeedbackMailer {

    public static void send(Activity activity, int requestCode, String email, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivityForResult(intent, requestCode);
            // Runs only once the start succeeded, so a device with no app for the intent just logs
            // the error and keeps feedback enabled.
            SettingsUtils.setFeedbackDisabled(activity);
        } catch (ActivityNotFoundException e) {
            Analytics.logError(activity, "Feedback: " + e.getMessage());
        }
    }
}
