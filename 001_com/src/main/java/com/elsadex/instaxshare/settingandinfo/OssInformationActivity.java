/*
 * Shows an open-source license page from the app's assets in a WebView, with a progress dialog
 * while it loads. The WebViewClient turns page start and finish callbacks into messages on the
 * activity's Handler. handleMessage creates or reuses the dialog on start and dismisses it on
 * finish. The back button and finishScreen both go through closeScreen, and onDestroy drops queued
 * messages and dismisses any dialog left showing.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.BaseActivity;
import ui.IdRes;
import ui.LayoutRes;
import app.ui.ProgressDialog2;
import ui.StringRes;

import app.editor.InstaxUtil;

import analytics.Analytics;

public class OssInformationActivity extends BaseActivity implements View.OnTouchListener, Handler.Callback {

    private final String TAG = UserAgreementActivity.class.getSimpleName();

    // ---------- メッセージ定数 --------------------------------------
    private final int MSG_PAGE_START = 100;
    private final int MSG_PAGE_FINISH = 101;

    // ---------- ハンドラ --------------------------------------
    private Handler handler;

    // ---------- 読み込み中ダイアログ --------------------------------------
    private ProgressDialog2 loadingDialog;

    // Activity lifecycle ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InstaxUtil.logDebug(TAG, "onCreate");

        //----------------------------------------------
        // タイトルバーを非表示にする
        //----------------------------------------------
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutRes.ossLayout);

        // ハンドラの生成
        handler = new Handler(this);

        // コントロールのイベントを登録する
        final ImageView backButton = (ImageView)findViewById(IdRes.backButton);
        backButton.setOnTouchListener(this);

        // WEBページの設定
        WebView webView;
        // Any Exception or OutOfMemoryError during setup is only logged. The screen stays open
        // with whatever was set before the failure.
        try{
            TextView titleText = (TextView)findViewById(IdRes.titleText);
            titleText.setText(StringRes.ossTitle);

            webView = (WebView)findViewById(IdRes.ossWebView);
            webView.setWebViewClient(new PageStateWebViewClient());
            
            //ローカルファイルを読み込む場合　assetsディレクトリ直下を読み込む場合は"file:///android_asset/xxx.txt" で指定する
            webView.loadUrl("file:///android_asset/ossLicenseAgreement/"
                    + this.getResources().getString(StringRes.ossFileName));
        }catch(Exception e){
            InstaxUtil.logException("Web" + "ページ表示", e);
        }catch(OutOfMemoryError e){
            InstaxUtil.logException("Web" + "ページ表示", e);
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this.getApplicationContext(), "OSSInformation");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every queued message for this handler stops a pending start message from
        // creating a dialog after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    @Override
    public void finishScreen() {
        // closeScreen logs the back event, so this path also counts as a back press.
        closeScreen();
        super.finishScreen();
    }

    // 画面を閉じる
    private void closeScreen() {
        Analytics.trackEvent(this.getApplicationContext(), "OSSInformation", "OSSInformation_Back");


        InstaxUtil.recycleView(findViewById(IdRes.ossRootView));
        finish();
    }


    // Touch listener impl. -------------------------------------------------------------------------
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any ACTION_UP on the back button closes the screen, and ACTION_CANCEL only clears the
        // pressed look. Returning true keeps the rest of the gesture coming here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // ボタンの押下状態を解除する
            view.setPressed(false);
            closeScreen();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
        }
        return true;
    }


    // WebViewClient impl ---------------------------------------------------------------------------
    private class PageStateWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Posting instead of touching the dialog here defers the work to a later pass of the
            // main looper, after the WebView callback has returned.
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
        switch (msg.what) {
        case MSG_PAGE_START:
            // The dialog is created on the first page start and reused, so a later load shows the
            // same dialog again.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog2(this);
            }
            loadingDialog.showProgress();
            break;
        case MSG_PAGE_FINISH:
            loadingDialog.dismiss();
            break;
        default:
            break;
        }
        // Returning false lets the plain Handler's own empty handleMessage run too.
        return false;
    }
}
