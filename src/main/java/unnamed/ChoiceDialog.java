package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

import com.oblabex.makers.ringtones.R;

/**
 * Offered after a ringtone is saved: make it the default ringtone, assign it to a contact, or
 * nothing. The pressed button's id goes back in response.arg1.
 */
public class ChoiceDialog extends Dialog {

    public ChoiceDialog(Context context, final Message response) {
        super(context);
        setTitle(R.string.choice_dialog_title);
        setContentView(R.layout.dialog_choice);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                response.arg1 = v.getId();
                response.sendToTarget();
                dismiss();
            }
        };
        findViewById(R.id.button_make_default).setOnClickListener(listener);
        findViewById(R.id.button_choose_contact).setOnClickListener(listener);
        findViewById(R.id.button_do_nothing).setOnClickListener(listener);
    }
}
