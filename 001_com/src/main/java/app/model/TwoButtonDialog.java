package app.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsadex.instaxshare.R;

/**
 * A message with a left and a right button. Each button runs the listener set for it, which
 * closes the dialog itself. showDefault labels them OK and Cancel, showAlternate Retry and Cancel.
 */
public class TwoButtonDialog extends Dialog {

    private TextView messageText;
    private Button leftButton;
    private Button rightButton;

    public TwoButtonDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_two_button);
        messageText = (TextView) findViewById(R.id.twoDialogMessage);
        leftButton = (Button) findViewById(R.id.twoDialogLeftButton);
        rightButton = (Button) findViewById(R.id.twoDialogRightButton);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(CharSequence message) {
        messageText.setText(message);
    }

    public void setLeftListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setRightListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void showDefault() {
        leftButton.setText(R.string.confirmButton);
        show();
    }

    public void showAlternate() {
        leftButton.setText(R.string.retryButton);
        show();
    }

    /**
     * Closes the dialog and drops the listeners, so the owner can be collected.
     */
    public void release() {
        if (isShowing()) {
            dismiss();
        }
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);
    }
}
