/*
 * Text-editing screen that takes the starting text and preview sizing from the launching intent
 * and copies every edit into a preview TextView of that size. It shows a line marker whenever the
 * preview wraps to more lines than the "multiline" extra allows. Closing returns RESULT_OK with a
 * "contents" extra, or RESULT_CANCELED with no text. The cancel button and the back key both go
 * through requestClose. Focus changes show or hide the keyboard and set m_bSoftInput, which the
 * inset listener reads to choose the bottom padding.
 */
package com.elsadex.instaxshare;

import analytics.Analytics;
import app.editor.InstaxUtil;
import app.ui.BaseActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.preview.PreviewActivity;

public class InputActivity  extends BaseActivity implements TextWatcher
                ,Handler.Callback{

    EditText m_EditText = null;

    Handler mMessageHandler;

    /**
     * Text as it was at launch; requestClose compares the current text with it to decide whether
     * to ask before closing.
     */
    private String  m_sOriginalText = null;
    TextView m_previewVIew;
    TextView m_previewLine;

    int m_spareSpaceHeight = 0;
    /**
     * Largest line count the preview may show without the marker; it stays 0 when the intent has
     * no extras.
     */
    int m_nMultiLine = 0;
    /**
     * Lets onWindowFocusChanged refresh the line marker only on the first window focus.
     */
    boolean m_bFirstFocus = true;
    /**
     * Set by the edit field's focus listener and read inside the inset listener, so padding
     * applied afterwards follows the keyboard state.
     */
    private boolean m_bSoftInput = false;

    @Override
    public void setEdgeToEdgePadding(View rootView) {
        // Below API 35 no inset listener is installed, so the padding is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

                // Bottom padding is the navigation-bar inset, or the keyboard inset while the edit
                // field has focus, so the content sits above whichever covers the bottom of the
                // screen.
                int nCrop = systemBars.bottom;
                if(m_bSoftInput) {
                    nCrop = imeInsets.bottom;
                }

                view.setPadding(systemBars.left, systemBars.top, systemBars.right, nCrop);
                return insets;
            });
            rootView.requestApplyInsets();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_input);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mMessageHandler = new Handler(this);
        m_bFirstFocus = true;

        String sEdit = "";
        Bundle bundle = this.getIntent().getExtras();
        // With no extras the text starts empty; otherwise a missing "contents" key yields whatever
        // getString returns for it.
        if (bundle == null) {
            sEdit = "";
        }
        else
            sEdit = bundle.getString("contents");

        // The preview is sized only from the extras, so without a bundle m_previewVIew is never
        // assigned here.
        if(bundle != null) {
            m_nMultiLine = bundle.getInt("multiline");
            int nHeight = bundle.getInt("height");
            int nWidth = bundle.getInt("width");
            float fFont = bundle.getFloat("fontSize");

            m_previewVIew = (TextView) findViewById(R.id.previewTextView);
            RelativeLayout.LayoutParams previewParam = new RelativeLayout.LayoutParams(nWidth, nHeight);
            m_previewVIew.setLayoutParams(previewParam);
            // Width, height and font size are all used as raw pixels, so they match the launching
            // screen's pixel measurements.
            m_previewVIew.setTextSize(TypedValue.COMPLEX_UNIT_PX, fFont);


            if (bundle.get("typeFace").equals("bold")) {
                Typeface newTypeface = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
                m_previewVIew.setTypeface(newTypeface);
            }
            else {
                Typeface newTypeface = Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL);
                m_previewVIew.setTypeface(newTypeface);
            }
            m_previewVIew.setPadding(4,4,4,4);

        }
        m_EditText = (EditText) findViewById(R.id.edit_text);

        m_EditText.setText(sEdit);
        m_sOriginalText = sEdit;

        m_EditText.addTextChangedListener(this);
        m_previewLine = (TextView)findViewById(R.id.lineLayout);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        m_EditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final Context context = InputActivity.this;
                context.getApplicationContext();
                InputMethodManager manager = (InputMethodManager) context.
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                if(hasFocus) {
                    m_bSoftInput = true;
                    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    m_bSoftInput = false;
                    manager.hideSoftInputFromWindow(view.getWindowToken(),0);
                }
                // Re-applying the insets makes the bottom padding switch at once between the
                // keyboard inset and the system-bar inset.
                setEdgeToEdgePadding(getWindow().getDecorView().getRootView());
            }
        });
        // The focus listener is attached before this request, so the first focus, with the
        // keyboard forced visible, sets the soft-input flag too.
        m_EditText.requestFocus();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(getApplicationContext(), "TextEdit");
    }

    /**
     * Returns true without adding any items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    // 編集ボタンを押した時
    public void onClickEditComp(View view) {
        Analytics.trackEvent(getApplicationContext(), "TextEdit", "TextEdit_EditEnd");

        finishWithText();
    }

    public void onClickCanceled(View view) {

        Analytics.trackEvent(getApplicationContext(), "TextEdit", "TextEdit_Back");

        requestClose();
    }

    private void cancelAndClose() {
        // Cancelling sends no "contents" extra back to the caller.
        Intent intent = new Intent(InputActivity.this, PreviewActivity.class);
        InputActivity.this.setResult(Activity.RESULT_CANCELED, intent);
        View imageView = (View)findViewById(R.id.imageView);
        InstaxUtil.recycleView(imageView);
        m_previewVIew = null;
        finish();
    }

    /**
     * Unchanged text closes at once through message 100. Changed text opens InstaxControlDialog with a
     * handler bound to this activity, so any message it sends reaches handleMessage.
     */
    private void requestClose() {
        String sText = m_EditText.getText().toString();
        if(m_sOriginalText.equals(sText) == false) {
            InstaxControlDialog dialog = new InstaxControlDialog(InputActivity.this);
            dialog.buildViews(new Handler(this));
            dialog.showTextEditPrompt();
            dialog.show();
        }
        else {
            Message msg = Message.obtain();
            msg.what = 100;
            mMessageHandler.sendMessage(msg);

        }
    }

    private void finishWithText()
    {
        String s = m_EditText.getText().toString();

        // The caller reads the edited text from the "contents" extra of this RESULT_OK intent.
        Intent intent = new Intent(InputActivity.this, PreviewActivity.class);
        intent.putExtra("contents", s);
        InputActivity.this.setResult(Activity.RESULT_OK, intent);
        View imageView = (View)findViewById(R.id.imageView);
        InstaxUtil.recycleView(imageView);
        m_previewVIew = null;
        finish();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A BACK press is handled on the key-up event only; the key-down event is logged and
        // returns false without reaching the superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    Analytics.trackEvent(getApplicationContext(), "TextEdit", "TextEdit_Back");

                    return false;
            }
            return super.dispatchKeyEvent(event);
        }
        if(event.getAction() == KeyEvent.ACTION_UP) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Goes through the same unchanged-text check as the cancel button.
                    requestClose();
                    return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Actions other than down and up are not passed to the superclass.
        return false;
    }

    private void updateLineVisibility() {
        // The preview shows the edit text so that its wrapped line count can be measured at the
        // preview's size.
        m_previewVIew.setText(m_EditText.getText().toString());
        // Example: with m_nMultiLine 2, text that wraps to 3 lines shows the marker, while 2 lines
        // hides it.
        if((m_nMultiLine < m_previewVIew.getLineCount())) {
            m_previewLine.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the marker's layout space, so hiding it does not move the other
            // views.
            if(m_previewLine.getVisibility() == View.VISIBLE) {
                m_previewLine.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLineVisibility();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        RelativeLayout frameLayout = (RelativeLayout)findViewById(R.id.frameEdit);
        // Example: a 2400-pixel display with 200 pixels of system bars gives 2200, so the edit
        // frame is at least 220 pixels high.
        int screenHeight = getResources().getDisplayMetrics().heightPixels - getSystemBarsVerticalInset();

        frameLayout.setMinimumHeight((int) (screenHeight * 0.1));
        // The first refresh waits until the window has focus, when the preview has been laid out
        // and getLineCount gives a real count.
        if(m_bFirstFocus) {
            updateLineVisibility();
            m_bFirstFocus = false;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            // Message 100 comes from requestClose when the text is unchanged; the dialog's handler
            // also arrives here, but only 100 closes the screen.
            case 100:
                cancelAndClose();
                break;
        }
        // Returning false lets the Handler pass the message on to its own handleMessage as well.
        return false;
    }
}
