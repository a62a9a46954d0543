/*
 * Shows the save layout with the name field prefilled and turns a Save press into one message for
 * the caller's handler. The caller's Message is filled in and sent from the click listener, so the
 * choice reaches the caller through its Handler and not as a return value.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.oblabex.makers.ringtones.R;

/**
 * Asks the new tone's name (starting from title) and type. Save puts the name in response.obj and
 * the type in response.arg1 (0 music, 1 alarm, 2 notification, 3 ringtone) and sends it; Cancel
 * sends nothing.
 */
public class SaveOptionsDialog extends Dialog {

    public SaveOptionsDialog(Context context, Resources resources, String title,
            final Message response) {
        super(context);
        setTitle(resources.getString(R.string.save_dialog_title));
        setContentView(R.layout.dialog_save_options);
        final EditText name = findViewById(R.id.save_name);
        name.setText(title);
        final RadioGroup type = findViewById(R.id.save_type);
        findViewById(R.id.save_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no button is checked, or the music button is, the type falls through to 0.
                int checked = type.getCheckedRadioButtonId();
                if (checked == R.id.save_type_alarm) {
                    response.arg1 = 1;
                } else if (checked == R.id.save_type_notification) {
                    response.arg1 = 2;
                } else if (checked == R.id.save_type_ringtone) {
                    response.arg1 = 3;
                } else {
                    response.arg1 = 0;
                }
                // obj receives the EditText's Editable, not a String copy.
                response.obj = name.getText();
                // The message goes to the Handler it was obtained for, and the dialog then closes
                // itself.
                response.sendToTarget();
                dismiss();
            }
        });
        findViewById(R.id.save_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
