/*
 * Shows a web page in a WebView, with the title, address and analytics names taken from the
 * launching intent. A progress dialog is shown in onCreate and dismissed when a page-finish
 * message reaches handleMessage; page-start messages are sent but not acted on. The back button
 * steps back through the page history and is enabled only after a finished page that has history.
 * finishScreen does the same and closes the screen when no history is left. The close button and
 * the last back step both end in finishScreen2, which the finished flag lets run only once.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.BaseActivity;
import ui.IdRes;
import ui.LayoutRes;
import app.ui.ProgressDialog2;

import app.editor.InstaxUtil;

import analytics.Analytics;

@SuppressLint("SetJavaScriptEnabled")
public class QandAActivity extends BaseActivity implements Handler.Callback {

    private final String TAG = "QandAActivity";

    // ---------- メッセージ定数 --------------------------------------
    private final int MSG_PAGE_START = 100;

    private final int MSG_PAGE_FINISH = 101;

    /**
     * These keys are read in onCreate and filled in by OtherInfoActivity. A missing extra leaves
     * the matching field null.
     */
    static String EXTRA_TITLE = "TITLE";

    static String EXTRA_URL = "URL";

    static String EXTRA_GA_START = "GA_START";

    static String EXTRA_GA_BACK = "GA_BACK";

    static String EXTRA_GA_FINISH = "GA_FINISH";

    // ---------- ハンドラ --------------------------------------
    private Handler handler;

    // ---------- 読み込み中ダイアログ --------------------------------------
    private ProgressDialog2 loadingDialog;

    private String gaCategory;
    private String gaBackAction;
    private String gaFinishAction;

    // Activity lifecycle ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstaxUtil.logDebug(TAG, "onCreate");

        //----------------------------------------------
        // タイトルバーを非表示にする
        //----------------------------------------------
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // レイアウト設定
        setContentView(LayoutRes.qandaLayout);

        // Q&AのURLの取得
        Intent intent = getIntent();
        TextView titleTextView = (TextView) findViewById(IdRes.titleText);
        titleTextView.setText(intent.getStringExtra(EXTRA_TITLE));

        String url = intent.getStringExtra(EXTRA_URL);
        // The GA_START value serves both as the screen name in onStart and as the category of
        // every event this screen logs.
        gaCategory = intent.getStringExtra(EXTRA_GA_START);
        gaBackAction = intent.getStringExtra(EXTRA_GA_BACK);
        gaFinishAction = intent.getStringExtra(EXTRA_GA_FINISH);

        handler = new Handler(this);

        // コントロールのイベントを登録する
        Button closeButton = (Button) findViewById(IdRes.qandaCloseButton);
        closeButton.setOnTouchListener(new ButtonTouchListener());

        ImageView backButton = (ImageView) findViewById(IdRes.qandaBackButton);
        backButton.setOnTouchListener(new ButtonTouchListener());
        // The button starts disabled because a fresh WebView has no history. handleMessage enables
        // it once a finished page can go back.
        backButton.setEnabled(false);

        // The dialog is shown before loadUrl so it covers the first load. Because MSG_PAGE_START
        // is not handled, later page loads show no dialog.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(this);
        }
        loadingDialog.showProgress();

        // WEBページの設定
        try {
            WebView webView = (WebView) findViewById(IdRes.qandaWebView);
            webView.setBackgroundColor(Color.WHITE);
            webView.setWebViewClient(new PageLoadWebViewClient());
            webView.loadUrl(url);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            InstaxUtil.logDebug(TAG, String.format("load url = %s", url));
        } catch (Exception e) {
            InstaxUtil.logException("Web" + "ページ表示", e);
        } catch (OutOfMemoryError e) {
            InstaxUtil.logException("Web" + "ページ表示", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this.getApplicationContext(), gaCategory);
    }

    /**
     * Routes finishScreen through the page history, so the screen closes only when the WebView
     * cannot go back.
     */
    @Override
    public void finishScreen() {
        navigateBackOrFinish();
    }

    /**
     * Set by the first finishScreen2 call. Later calls return at once, and handleMessage ignores
     * page-finish messages from then on.
     */
    private boolean finished = false;

    private void finishScreen2() {
        if (finished) {
            return;
        }
        finished = true;

        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // The dialog field is cleared here, which is why handleMessage checks finished before
            // dismissing.
            loadingDialog = null;
        }

        Analytics.trackEvent(this.getApplicationContext(), gaCategory, gaFinishAction);
        InstaxUtil.recycleView(findViewById(IdRes.qandaRootView));
        finish();
    }

    // WEBページの履歴を戻る。履歴がなければ画面を閉じる
    private void navigateBackOrFinish() {
        WebView webView = (WebView) findViewById(IdRes.qandaWebView);
        // Example: page A links to page B. After B finishes, the back button is enabled. A back
        // tap returns to A and disables the button, and when A finishes canGoBack is false, so the
        // button stays disabled.
        if (webView.canGoBack() == true) {
            Analytics.trackEvent(this.getApplicationContext(), gaCategory, gaBackAction);
            // ページポインター履歴から表示する
            webView.goBack();
            ImageView backButton = (ImageView) findViewById(IdRes.qandaBackButton);
            backButton.setEnabled(false);
        } else {
            // Only this path also calls the base class's finishScreen; the close button calls
            // finishScreen2 alone.
            finishScreen2();
            super.finishScreen();
        }
    }
    
    // Touch listener impl. -------------------------------------------------------------------------
    private class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // updatePressState returns false only for the release that should act, so both buttons
            // share one gate.
            if (!updatePressState(v, event)) {
                if (v.getId() == IdRes.qandaCloseButton) {
                    finishScreen2();
                } else if (v.getId() == IdRes.qandaBackButton) {
                    navigateBackOrFinish();
                }
            }
            return true;
        }
    }

    /**
     * Kept on the activity, not on each listener, so the close and back listeners share one
     * record.
     */
    private View pressedView = null;

    /**
     * Returns false only for ACTION_UP on the view recorded at the first ACTION_DOWN. ACTION_UP
     * or ACTION_CANCEL on that view clears the record. With close and back pressed together, only
     * the first one acts. Any other action returns true.
     */
    private boolean updatePressState(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (pressedView == null) {
                pressedView = v;
            }
            v.setPressed(true);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            boolean doAction = true;
            // Example: close goes down first and is recorded, then back goes down. Back's release
            // returns true and does nothing, while close's release returns false and closes. A
            // cancel on the recorded view clears the record but still returns true.
            if (pressedView == v) {
                pressedView = null;
                doAction = false;
            }
            v.setPressed(false);
            return doAction || event.getAction() == MotionEvent.ACTION_CANCEL;
        }
        return true;
    }

    int activePointerId = Integer.MIN_VALUE;

    // WebViewClient impl ---------------------------------------------------------------------------
    private class PageLoadWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Message msg = Message.obtain();
            msg.what = MSG_PAGE_FINISH;
            handler.sendMessage(msg);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Message msg = Message.obtain();
            msg.what = MSG_PAGE_START;
            handler.sendMessage(msg);
        }
    }

    // Handler impl ---------------------------------------------------------------------------------
    @Override
    public boolean handleMessage(Message msg) {
        // Finish messages still queued after finishScreen2 are skipped, since loadingDialog is
        // null by then.
        if (msg.what == MSG_PAGE_FINISH && !finished) {
            loadingDialog.dismiss();
            WebView webView = (WebView) findViewById(IdRes.qandaWebView);
            if (webView.canGoBack()) {
                ImageView backButton = (ImageView) findViewById(IdRes.qandaBackButton);
                backButton.setEnabled(true);
            }
        }
        return false;
    }
}
