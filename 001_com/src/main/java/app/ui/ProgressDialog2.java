/*
 * Modal progress dialog whose spinner animation starts when the dialog is shown and stops when it
 * is dismissed. Both show methods log the request and show the dialog only if it is not already
 * visible. showProgress hides the message line, and showProgressWithMessage fills it with the
 * given text.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.editor.InstaxUtil;
import com.elsadex.instaxshare.R;

/**
 * アプリのカスタムプログレスダイアログ画面
 */
public class ProgressDialog2 extends Dialog {

    private ImageView spinnerView;
    AnimationDrawable spinner;

    private final String tag = "CustomProgressDialog";

    public ProgressDialog2(Context context) {

        // The theme comes from StyleResources.Theme_Dialog. The layout is set here, in the
        // constructor, so the views can be looked up at once.
        super(context, StyleResources.Theme_Dialog);

        // レイアウト割り当て
        setContentView(R.layout.progress_dialog);

        // UI画面のロード
        spinnerView = findViewById(R.id.spinnerImageView);
        // The cast requires the spinner view's background to be an AnimationDrawable. Any other
        // background throws a ClassCastException here.
        spinner = (AnimationDrawable) spinnerView.getBackground();

        // アニメーションリスナ登録
        setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                spinner.start();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                spinner.stop();
            }
        });

        if (spinnerView.getVisibility() == View.GONE) {
            spinnerView.setVisibility(View.VISIBLE);
        }

        setCanceledOnTouchOutside(false);
    }

    public void showProgress() {
        InstaxUtil.logDebug(tag, "処理中スクリーンを表示");
        // If the dialog is already showing, the call does nothing, so the message line's
        // visibility is left as it was.
        if (!isShowing()) {
            TextView view = findViewById(R.id.progress_message);
            view.setVisibility(View.GONE);
            show();
        }
    }

    public void showProgressWithMessage(String message) {
        InstaxUtil.logDebug(tag, "処理中スクリーンを表示（表示文字列 : " + message + " )");
        // If the dialog is already showing, the new message is not applied. To change the text,
        // dismiss the dialog first.
        if (!isShowing()) {
            TextView view = findViewById(R.id.progress_message);
            view.setText(message);
            view.setVisibility(View.VISIBLE);
            show();
        }
    }
}
