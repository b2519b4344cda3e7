/*
 * Displays the terms of use from an HTML file in the app's assets in a WebView, taking the file
 * name from a string resource, with wide viewport, overview mode, the largest text size and zoom
 * enabled. The WebViewClient relays page start and finish to a handler as messages 100 and 101,
 * and the handler shows and dismisses a progress dialog that is created on the first page start
 * and reused afterward. Releasing a touch on the back view, or a call to finishScreen, logs the
 * exit, recycles the root view and finishes. onDestroy dismisses any dialog still showing and
 * drops it.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.ui.BaseActivity;
import app.ui.ProgressDialog2;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;

import app.editor.InstaxUtil;

import analytics.Analytics;

/**
 * 利用規約画面
 */
public class UserAgreementActivity extends BaseActivity implements View.OnTouchListener, Handler.Callback {

    private final String tag = UserAgreementActivity.class.getSimpleName();

    /**
     * Message codes sent by PageClient and read by handleMessage; they must match on both sides.
     */
    private final int whatPageStart = 100;
    private final int whatPageFinish = 101;
    private ProgressDialog2 dialog;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstaxUtil.logDebug(tag, "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsG.activityUserAgreement);

        // The handler is created before the page starts loading, so PageClient always has a target
        // for its messages.
        handler = new Handler(this);
        findViewById(ResourceIdsE.agreementBack).setOnTouchListener(this);

        // Any exception or OutOfMemoryError during WebView setup is only logged; the screen stays
        // open with whatever part of the setup ran.
        try {
            TextView viewTitle = (TextView) findViewById(ResourceIdsE.headerTitle);
            viewTitle.setText(StringResources.userAgreementTitle);
            WebView web = (WebView) findViewById(ResourceIdsE.agreementWebView);
            web.setWebViewClient(new PageClient());
            // The file name comes from a string resource, so each locale can point to its own HTML
            // under the userAgreement asset folder.
            web.loadUrl("file:///android_asset/userAgreement/" + getResources().getString(StringResources.userAgreementFileName));
            web.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
            web.getSettings().setLoadWithOverviewMode(true);
            web.getSettings().setUseWideViewPort(true);
            // Both branches enable pinch zoom; the supported branch also hides the on-screen zoom
            // buttons.
            if (InstaxUtil.isSupported()) {
                enableZoomControls(web);
            } else {
                web.getSettings().setBuiltInZoomControls(true);
            }
        } catch (Exception e) {
            InstaxUtil.logException("Webページ表示", e);
        } catch (OutOfMemoryError e) {
            InstaxUtil.logException("Webページ表示", e);
        }
    }

    private void enableZoomControls(WebView web) {
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog exists only if a page load ever started, so it may still be null here.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Dropping the reference keeps a later message from reaching the dismissed dialog.
            dialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(getApplicationContext(), "TermOfUse");
    }

    /* (非 Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the whole gesture, so the DOWN event arrives and sets the
        // pressed state. The screen closes on UP only.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Analytics.trackEvent(getApplicationContext(), "TermOfUse", "TermOfUse_Back");
            // The pressed state is cleared before the view tree is recycled and the activity
            // finishes.
            view.setPressed(false);
            InstaxUtil.recycleView(findViewById(ResourceIdsE.agreementRoot));
            finish();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
        }
        return true;
    }

    /* (非 Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what == whatPageStart) {
            // The dialog is made on the first page start and reused when the page loads again.
            if (dialog == null) {
                dialog = new ProgressDialog2(this);
            }
            dialog.showProgress();
        } else if (message.what == whatPageFinish && dialog != null) {
            dialog.dismiss();
        }
        // Returning false lets the Handler run its own handleMessage after this callback.
        return false;
    }

    @Override
    public void finishScreen() {
        Analytics.trackEvent(getApplicationContext(), "TermOfUse", "TermOfUse_Back");
        // Same exit steps as releasing a touch on the back view, followed by the base class's
        // finishScreen.
        InstaxUtil.recycleView(findViewById(ResourceIdsE.agreementRoot));
        finish();
        super.finishScreen();
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Message.obtain takes a message from the shared pool instead of allocating a new one.
            Message message = android.os.Message.obtain();
            message.what = whatPageFinish;
            // Sending through the handler moves the dialog work onto the thread that created the
            // handler in onCreate, the main thread.
            handler.sendMessage(message);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Message message = android.os.Message.obtain();
            message.what = whatPageStart;
            handler.sendMessage(message);
        }
    }
}
