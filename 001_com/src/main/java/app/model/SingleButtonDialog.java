package app.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsadex.instaxshare.R;

/**
 * A message with one button. The button runs the listener set by setButtonListener, which closes
 * the dialog itself.
 */
public class SingleButtonDialog extends Dialog {

    private TextView messageText;
    private Button button;

    public SingleButtonDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_single_button);
        messageText = (TextView) findViewById(R.id.singleDialogMessage);
        button = (Button) findViewById(R.id.singleDialogButton);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(CharSequence message) {
        messageText.setText(message);
    }

    public String getMessageText() {
        return messageText.getText().toString();
    }

    public void setButtonListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * Closes the dialog and drops the listener, so the owner can be collected.
     */
    public void release() {
        if (isShowing()) {
            dismiss();
        }
        button.setOnClickListener(null);
    }
}
