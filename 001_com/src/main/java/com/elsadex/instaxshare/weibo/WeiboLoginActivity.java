/*
 * Drives Weibo sign-in inside a WebView. onStart registers a broadcast receiver, prepares the
 * album manager and the auth objects, then takes one of two paths. With a stored, unexpired access
 * token, it builds timeline and user-info URLs and runs WeiboDataTask. Otherwise it clears the
 * token store and loads the OAuth authorize page with cookies removed. isAccessTokenValid creates
 * tokenStore, so it must run before any other use of the store.
 */
package com.elsadex.instaxshare.weibo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.elsadex.instaxshare.AlbumManager;
import app.editor.InstaxUtil;
import com.elsadex.instaxshare.LoadingDialog2;
import com.elsadex.instaxshare.R;

import java.util.Date;

/** Weiboログイン画面のActivity */
@SuppressLint("SetJavaScriptEnabled")
public class WeiboLoginActivity extends Activity {
	/** 認証時に使うクライアントID */
	public String clientId;
	/** 認証時に使うクライアントシークレット */
	public String clientSecret;
	/** 認証時に使うコールバックURL */
	public static String redirectUri;
	/** ユーザータイムライン取得URL */
    String timelineUrl;
    /** ユーザー情報取得URL */
    String userInfoUrl;
    /** 認証URL */
	private String authorizeUrl;

	/** 投稿テキストとURLにマッチする正規表現 */
	public static String sharePattern = "我在.*:http://.*?( |$)";
	
	/** 認証結果を受け取るレシーバー */
	WeiboResponseReceiver responseReceiver;
    
	/** 認証画面を表示するWebView */
	private WebView webView;

	/** Weibo認証処理 */
	WeiboAuth weiboAuth;
	/** 認証リスナー */
	WeiboAuthListener authListener;
	/** 認証時に表示するローディングダイアログ */
	LoadingDialog2 weiboSession;
	/** 認証トークンを保存するストレージ */
	private SplitTemplateInfo tokenStore;


	/* (非 Javadoc)
	 * Activityの生成イベント
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weibo_login);

		// Reset on each creation so a new instance starts with no result handled.
		resultHandled = false;
	}

	/** ページ読込完了しているかどうか */
	boolean loadFinished = false;
	/* (非 Javadoc)
	 * Activityの有効化イベント
	 */
	@SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onStart() {
		super.onStart();
		
		//認証受信を準備する
		responseReceiver = new WeiboResponseReceiver(this);
		IntentFilter filter = new IntentFilter();
		// The receiver only gets broadcasts that match both this action and this category.
		filter.addAction("com.example.instademo.responselistener");
		filter.addCategory("com.example.instademo");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Registered as not exported, so only broadcasts sent from within the app reach the
			// receiver.
			registerReceiver(responseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(responseReceiver, filter);
		}

		appManager = AlbumManager.getInstance();
		appManager.prepare();

		weiboAuth = new WeiboAuth(this);
		weiboAuth.setCallback(new WeiboAuthCallback(this));
		// The listener is read after the callback is set on weiboAuth.
		authListener = weiboAuth.listener;
		
		// ローディング用ダイアログを準備
		weiboSession = new LoadingDialog2(this);
		
		webView = (WebView) findViewById(R.id.weiboLoginWebView);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WeiboWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		
		// isAccessTokenValid also assigns tokenStore, which both branches use afterwards.
		if (isAccessTokenValid()) {
    		//すでに認証済みの場合は再ログインはしない
			InstaxUtil.logDebug("Weibo Login Dialog", "アクセストークン有効:ログイン不要");

			String accessToken = tokenStore.getAccessToken();
            String weiboUserId = tokenStore.getUserId();
    	    timelineUrl = "https://api.weibo.com/2/statuses/user_timeline.json?uid=" + weiboUserId + "&feature=2&trim_user=1&access_token="+accessToken;
    	    userInfoUrl =  "https://api.weibo.com/2/users/show.json?uid=" + weiboUserId + "&access_token="+accessToken;
    	    
            new WeiboDataTask(this).execute();
			
		} else {
    		//認証情報はない場合は認証をしてもらう
			InstaxUtil.logDebug("Weibo Login Dialog", "アクセストークン無効:ログインが必要");

			// Drops any stale or partial token so the new login starts from an empty store.
			tokenStore.clear();
			
			clientId = getResources().getString(R.string.WEIBO_CLIENT_ID);
			clientSecret = getResources().getString(R.string.WEIBO_CLIENT_SECRET_ID);
			redirectUri = getResources().getString(R.string.WEIBO_CALLBACK_URL);
			// Requests an authorization code (response_type=code) with the mobile page layout;
			// redirectUri is static, so other classes can read the value set here.
			authorizeUrl = "https://open.weibo.cn/oauth2/authorize?" +
					"client_id=" + clientId + 
					"&redirect_uri=" + redirectUri + 
					"&response_type=code&display=mobile";
	    	webView.loadUrl(authorizeUrl);

			CookieSyncManager.createInstance(getApplicationContext());
			// Removing all cookies drops any earlier Weibo web session, so the user must sign in
			// again.
			CookieManager.getInstance().removeAllCookie();
		}
	}
	
	/** 
	 * Weiboの認証トークンが有効かどうかを確認する
	 * @return {boolean} true : 有効である false : 無効である
	 * */
    private boolean isAccessTokenValid() {
        tokenStore = new SplitTemplateInfo(this);
        String accessToken = tokenStore.getAccessToken();
        if (accessToken != null && accessToken.length() > 0) {
            //有効期限の確認
            Date timestampDate = new Date();
            // Current time in seconds, the same unit as the stored timestamp and expires-in
            // values.
            long timestamp = timestampDate.getTime() / 1000;
            String rtStoreCodeTimestampStr = tokenStore.getTimestamp();
            String rtStoreCodeExpireInStr = tokenStore.getExpiresIn();
            long rtStoredCreatedtime = 0;
            long rtStoredExpireIn = 0;
            // If either stored value is missing, the created time stays 0 and the token counts as
            // invalid.
            if (rtStoreCodeTimestampStr != null && rtStoreCodeExpireInStr != null) {
          	  rtStoredCreatedtime= Long.parseLong(rtStoreCodeTimestampStr);
          	  rtStoredExpireIn = Long.parseLong(rtStoreCodeExpireInStr);
            }
          // Example: created 1000 and expires-in 3600 with now 4000 gives 3000 < 3600, so the
          // token is valid; at now 4600 the difference is 3600, so it is expired.
          if (rtStoredCreatedtime != 0 && ((timestamp - rtStoredCreatedtime) < rtStoredExpireIn)) {
              //トークンはまだ有効
            	return true;
          }
        }

        return false;
    }

    // 画面停止時に、onStartで登録したレシーバーを解除する
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; each start registers a new receiver, so without
		// this the old one would stay registered.
		unregisterReceiver(responseReceiver);
	}

	//結果を処理済みかどうか
	boolean resultHandled = false;

	AlbumManager appManager = null;
}
