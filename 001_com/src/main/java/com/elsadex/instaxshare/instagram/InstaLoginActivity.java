/*
 * Runs the Instagram login in a WebView. onCreate shows a loading dialog, sets up the
 * authenticator and WebView, registers a broadcast receiver for one custom action, and starts
 * InstagramMediaTask. Message 9000 on this activity's Handler then branches on arg1. A value of 0
 * builds the media and user API URLs from the stored token and starts InstagramUserTask. Any other
 * value clears the token, loads the OAuth authorize page and removes all cookies. The
 * receiverRegistered flag ensures that onBackPressed and onDestroy unregister the receiver at most
 * once.
 */
package com.elsadex.instaxshare.instagram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.elsadex.instaxshare.AlbumManager;
import app.editor.InstaxUtil;
import com.elsadex.instaxshare.LoadingDialog2;
import com.elsadex.instaxshare.R;

@SuppressLint("SetJavaScriptEnabled")
public class InstaLoginActivity extends Activity implements Handler.Callback {
	
    private WebView webView;
    InstagramTokenStore tokenStore;
    InstagramReceiver receiver;
    private String authorizeUrl;
    /**
     * This field is static, so the callback URL set in handleMessage can be read without an
     * instance.
     */
    public static String redirectUri;
    public String clientId;
    public String clientSecret;
    InstagramAuthenticator authenticator;
    InstagramConnectionManager connectionManager;
    String mediaUrl;
    String userUrl;
    Handler handler;
    boolean isLoggingIn = false;
	AlbumManager appSession = null;
	private boolean receiverRegistered = false;

	/**
	 * プログレスダイアログ
	 */
	LoadingDialog2 loadingDialog;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_instagram_login);
        handler = new Handler(this);
		// The dialog stays up until dismissLoadingDialog is called.
		loadingDialog = new LoadingDialog2(this);
		loadingDialog.showLoading();
        // Any exception during setup is logged and swallowed, so the activity stays on screen with
        // whatever parts were already built.
        try {
	        receiver = new InstagramReceiver(this);
	        authenticator = new InstagramAuthenticator(this);
	        InstagramListener il = new InstagramListener(this);	
	        authenticator.setListener(il);
			appSession = AlbumManager.getInstance();
			// AlbumManagerを初期化する
			appSession.initialize();
	        // The receiver hears only this custom action and category. It is
	        // unregistered in onBackPressed, or otherwise in onDestroy.
	        IntentFilter filter = new IntentFilter();  
	        filter.addAction("com.sample.instademo.responselistener");  
	        filter.addCategory("com.sample.instademo");  
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        	this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	this.registerReceiver(receiver, filter);
	        }
	        // This is set only after registration returned, so the later unregister calls never
	        // run for a receiver that was never registered.
	        receiverRegistered = true;
	        connectionManager = authenticator.connectionManager;
	        webView = (WebView) findViewById(R.id.instagramLoginWebView);
	        webView.setVerticalScrollBarEnabled(false);
	        webView.setHorizontalScrollBarEnabled(false);
	        webView.setWebViewClient(new InstagramWebViewClient(this));
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setSavePassword(false);   
	        // The task starts last, after the WebView and connectionManager it may use exist.
	        new InstagramMediaTask(this).execute(new Void[]{null});
        } catch (Exception e) {
        	InstaxUtil.logException("InstaLoginActivity", "Instagram ログイン中に例外発生", e, true);
        }
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    
    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	this.unregisterReceiver(receiver);
    	receiverRegistered = false;
    }

    @Override
    protected void onDestroy() {
    	// Skipped after a back press has already unregistered, because a second unregisterReceiver
    	// would throw IllegalArgumentException.
    	if (receiverRegistered) {
    		this.unregisterReceiver(receiver);
    		receiverRegistered = false;
    	}
    	super.onDestroy();
    }
    
    public void dismissLoadingDialog() {
    	// ダイアログを解除する
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
    }

    
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 9000:
			if (msg.arg1 == 0) {
		        // Getting recent user targets
		       String t =  tokenStore.getAccessToken();
	            // The access token goes in the query string of both URLs.
	            mediaUrl = "https://api.instagram.com/v1/users/" + tokenStore.getUserId() + "/media/recent?access_token=" + t;
	    	     userUrl = "https://api.instagram.com/v1/users/self?access_token="+t;      
		         new InstagramUserTask(this).execute();
			} else {
				tokenStore.resetAccessToken();

				clientId = getResources().getString(
						R.string.INSTAGRAM_CLIENT_ID);
				clientSecret = getResources().getString(
						R.string.INSTAGRAM_CLIENT_SECRET_ID);
				redirectUri = getResources().getString(
						R.string.INSTAGRAM_CALLBACK_URL);
				authorizeUrl = "https://api.instagram.com/oauth/authorize/?client_id="
						+ clientId
						+ "&redirect_uri="
						+ redirectUri
						+ "&response_type=code&display=touch&scope=likes+comments+relationships";
				webView.loadUrl(authorizeUrl);
				// Cookieを削除する
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			}
			break;
		}
		return false;
	}
    
}
