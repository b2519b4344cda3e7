/*
 * Android dialog that shows a printer status message and a detail text. initContent must run once
 * before showPrinterInfo, because it inflates the layout and binds the two text views that
 * showPrinterInfo fills. A Handler set through setHandler receives a message with what 527 when
 * the user taps the close button or releases the back key. Either path then clears the handler, so
 * a registration is notified at most once. Both close paths log the same analytics event.
 */
package app.printer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.ui.ResourceIds;
import app.ui.ResourceLayouts;

import app.editor.InstaxUtil;

import firmware.PrinterStatus;

import analytics.Analytics;

/**
 * プリンターステータス詳細を表すダイアログ
 */
public class PrinterInfoDialog extends Dialog {

    private String logTag = "PrinterInfoDialog";
    private Context context;

    private TextView nameView;
    private TextView detailView;
    private Handler handler;

    private int statusCode = 0;
    private int flags = 0;

    public PrinterInfoDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void initContent() {
        InstaxUtil.logDebug(logTag, "InstaxInfoDialog クラス生成");

        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.printerInfoDialog);

        nameView = (TextView) findViewById(ResourceIds.printerName);
        detailView = (TextView) findViewById(ResourceIds.printerDetail);

        (findViewById(ResourceIds.closeButton)).setOnClickListener(new CloseClickListener());
        setOnKeyListener(new BackKeyListener());
    }

    /**
     * ハンドラ登録
     *
     * @param handler ハンドラ
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * ダイアログ表示
     *
     * @param status ステータス
     * @param detail 詳細
     */
    public void showPrinterInfo(PrinterStatus status, String detail) {
        // Dismissing first lets a dialog that is already on screen be shown again with the new
        // texts.
        if (isShowing() == true) {
            dismiss();
        }
        Analytics.trackScreen(getContext(), "PrinterInfo");
        // status must not be null, and the views are null unless initContent has run.
        nameView.setText(status.message);
        detailView.setText(detail);
        show();
    }

    private class CloseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Analytics.trackEvent(context, "PrinterInfo", "PrinterInfo_Close");
            // The message carries only what 527, with no args or object; the receiver tells the
            // close apart by that code.
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 527;
                handler.sendMessage(msg);
            }
            if (isShowing() == true) {
                dismiss();
            }
            // Clearing the handler after the send means a later tap cannot send 527 a second time.
            handler = null;
        }
    }

    private class BackKeyListener implements DialogInterface.OnKeyListener {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only key-up is acted on, so one back press notifies once rather than on both down
            // and up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    InstaxUtil.logDebug(logTag, "戻るボタン（ハードキー）押下");
                    Analytics.trackEvent(context, "PrinterInfo", "PrinterInfo_Close");
                    if (handler != null) {
                        Message msg = Message.obtain();
                        msg.what = 527;
                        handler.sendMessage(msg);
                    }
                    handler = null;
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the dialog's default back handling
            // still closes it.
            return false;
        }
    }
}
