/*
 * An EditText that closes its screen when the back key is released while the keyboard is open.
 */
package Component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elsadex.instaxshare.MyTemplatePreviewActivity;

public class EditTextCustom extends EditText {
    Context context;

    public EditTextCustom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Acts only on the release of the back key, so a single press triggers finishScreen once,
        // not twice.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                event.getAction() == KeyEvent.ACTION_UP) {
            // Assumes the view is hosted in MyTemplatePreviewActivity; any other context throws
            // ClassCastException.
            MyTemplatePreviewActivity activity = (MyTemplatePreviewActivity)getContext();
            activity.finishScreen();
        }
        // The key event is still passed to the default handling after the screen is asked to
        // finish.
        return super.onKeyPreIme(keyCode, event);
    }
}
