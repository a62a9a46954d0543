// SKELETON
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;

public class SaveOptionsDialog extends Dialog {
    public SaveOptionsDialog(Context context, Resources resources, String title, Message response) {
        super(context);
    }
}
