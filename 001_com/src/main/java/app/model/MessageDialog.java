package app.model;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.elsadex.instaxshare.R;

/**
 * A message with no button, shown while a step runs; its owner changes the text and closes it.
 */
public class MessageDialog extends Dialog {

    private TextView messageText;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        messageText = (TextView) findViewById(R.id.messageDialogText);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(CharSequence message) {
        messageText.setText(message);
    }

    public String getMessageText() {
        return messageText.getText().toString();
    }

    /**
     * Closes the dialog, so the owner can be collected.
     */
    public void release() {
        if (isShowing()) {
            dismiss();
        }
    }
}
