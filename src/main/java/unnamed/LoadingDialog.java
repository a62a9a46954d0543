package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The editors' progress dialog. Style 1 is a bar that shows the percent (setProgress takes 0..100),
 * style 0 a spinner.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String title, String message, int style) {
        super(context);
        setTitle(title);
        setMessage(message);
        setProgressStyle(style == 1 ? STYLE_HORIZONTAL : STYLE_SPINNER);
    }
}
