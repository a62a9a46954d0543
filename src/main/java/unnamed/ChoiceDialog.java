// SKELETON
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;

public class ChoiceDialog extends Dialog {
    public ChoiceDialog(Context context, Message response) {
        super(context);
    }
}
