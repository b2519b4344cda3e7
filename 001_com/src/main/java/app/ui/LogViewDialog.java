/*
 * Dialog that shows the app log file as text, with a refresh button that rereads the file and
 * scrolls to the end, and a close button. setupViews must run before the dialog is shown. It
 * removes the title feature, sets the layout, finds the views that loadLog, refreshLog and
 * showAtBottom use, and does the first load. Each load reads the whole file into one string and
 * replaces the displayed text.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import app.editor.InstaxUtil;
import com.elsadex.instaxshare.R;

// ログ表示ダイアログ

@SuppressWarnings("unused")
public class LogViewDialog extends Dialog {

        // UI
        private TextView logText;
        private ScrollView scrollView;
        private Button refreshButton;
        private Button closeButton;

        /**
         * Only calls the superclass; the views are created later, in setupViews.
         */
        public LogViewDialog(Context context) {
                super(context);
        }

        // ログ内容の読込み
        private synchronized void loadLog() {
                // If the log file is missing or unreadable, the stack trace is printed and logText
                // keeps whatever text it showed before.
                try {

                        // ログファイル
                        String appLog = InstaxUtil.getAppLogPath();
                        File file = new File(appLog);
                        FileReader fileReader = new FileReader(file);
                        BufferedReader bufferedReader = new BufferedReader(fileReader);

                        StringBuffer stringBuffer = new StringBuffer();
                        String lineBuffer;

                        while ((lineBuffer = bufferedReader.readLine()) != null) {
                                // readLine strips line terminators and one newline is added back
                                // per line. A three-line file therefore shows three lines ending
                                // in a newline, and CRLF endings become LF.
                                stringBuffer.append(lineBuffer + "\n");
                        }
                        bufferedReader.close();

                        // ログ画面へ表示
                        logText.setText(stringBuffer.toString());

                } catch (IOException e) {
                        e.printStackTrace();
                }
        }

        // UIの登録
        public void setupViews() {
                // タイトルバー非表示
                requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                // レイアウト割り当て
                setContentView(R.layout.dialog_log_view);
                // 枠外押下 禁止
                setCanceledOnTouchOutside(false);
                // UI画面のロード
                logText = findViewById(R.id.log_view);
                scrollView = findViewById(R.id.log_scroll_view);
                refreshButton = findViewById(R.id.dialog_refresh_button);
                closeButton = findViewById(R.id.dialog_close_button);

                // 更新押下
                refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                refreshLog();
                        }
                });

                // 閉じる押下
                closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                if (isShowing()) {
                                        if (isShowing()) {
                                                dismiss();
                                        }
                                }
                        }
                });
                // The first load happens during setup, so the text is already there when the
                // dialog first appears.
                loadLog();
        }

        // ログ画面の最下部表示
        public void showAtBottom() {
                // If the dialog is already visible this returns without scrolling; refreshLog
                // reloads and scrolls an open dialog.
                if (isShowing()) {
                        return;
                }

                // ScrollViewを最下部にスクロールする
                scrollView.post(new Runnable() {
                        public void run() {
                                // Posted to run after layout, so that getBottom reflects the
                                // height of the newly set text.
                                scrollView.scrollTo(0, logText.getBottom());
                        }
                });
                show();
        }

        // ログ内容 更新
        public void refreshLog() {
                // Rereads the whole file instead of appending, so the view always matches the
                // file's current content.
                loadLog();

                // ScrollViewを最下部にスクロールする
                scrollView.post(new Runnable() {
                        public void run() {
                                scrollView.scrollTo(0, logText.getBottom());
                        }
                });
        }
}
