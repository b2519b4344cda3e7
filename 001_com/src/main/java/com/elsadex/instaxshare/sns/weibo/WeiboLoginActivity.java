/*
 * Runs the Weibo login and timeline import for the album. If a stored token is still within its
 * lifetime, the login page is skipped; otherwise the authorize page opens in a WebView.
 * LoginWebViewClient watches for the redirect URI and hands the code to WeiboAuth's TokenCallback.
 * WeiboAuth then broadcasts uid and token to ResponseReceiver, which builds the timeline and user
 * URLs. Both routes end in TimelineTask. It pages through the timeline with next_cursor, turns
 * every picture into a Photo in one PhotoFolder, and stores the profile image URL as the album
 * title. The activity then finishes with RESULT_OK or, after an error dialog, RESULT_CANCELED.
 */
package com.elsadex.instaxshare.sns.weibo;

import com.elsadex.instaxshare.sns.flickr.FlickrApi;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import account.WeiboTokenStore;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.editor.InstaxUtil;
import app.ui.BaseActivity;
import app.ui.LayoutIds;
import app.ui.ProgressDialog2;
import app.ui.StringResources;
import app.ui.ViewIds;

@SuppressLint("SetJavaScriptEnabled")
public class WeiboLoginActivity extends BaseActivity { // サービス固有実装

    // Config Constants
    public String clientId;
    public String clientSecret;
    private String authUrl;
    public static String redirectUri;
    public static String shareTextPattern = "我在.*:http://.*?( |$)"; // Weibo用パターン : 先頭に「我在」末尾に「:URL」を付加したパターン

    private String timelineUrl;
    private String userUrl;

    /**
     * Path of the single folder TimelineTask creates; fetchStatusPage looks the folder up again by
     * this same literal.
     */
    private final String albumId = "WeiboAlbumID";
    private WeiboTokenStore tokenStore;
    private PhotoAlbumManager photoStore;

    private WebView webView;
    private ProgressDialog2 progressDialog;
    private WeiboAuth weiboAuth;

    private boolean dialogShown = false;
    private LoginCallback loginCallback;
    /**
     * Set when shouldOverrideUrlLoading handles the redirect, so that onPageStarted does not
     * handle the same redirect a second time.
     */
    private boolean codeReceived = false;
    private ResponseReceiver responseReceiver;

    // OAuth2.0の流れ
    // (1)アプリケーションをWebViewで起動：認可画面が表示される
    // (2)ユーザー：アプリに認可を許可または拒否
    // (3)アプリ：WebViewをレスポンスへリダイレクト：コードが含まれる
    // (4)アプリ：コードを利用して、Access_Token要求をサーバーへ送信する
    // (5)サーバー：アクセストークンを応答コンテンツに含めて返す
    // (6)アプリ：応答コンテンツからアクセストークンを取得する

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.weiboLoginLayout);
        View decorView = getWindow().getDecorView();
        View rootView = decorView.getRootView();

        codeReceived = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check registers the receiver only once per activity instance, even though
        // onStart can run again.
        if (responseReceiver == null) {
            responseReceiver = new ResponseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.varundroid.instademo.responselistener");
            filter.addCategory("com.varundroid.instademo");
            // On newer API levels the receiver is registered as not exported, so it gets only this
            // app's broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(responseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(responseReceiver, filter);
            }
        }

        // Selects the Weibo group as the album source and calls removeCurrentSource before any new
        // timeline data is added.
        photoStore = PhotoAlbumManager.getInstance();
        photoStore.setSource(InstaxUtil.PhotoGroup.GROUP_WEIBO);
        photoStore.removeCurrentSource();

        // A fresh WeiboAuth on each start; its TokenCallback becomes loginCallback, so codes
        // caught by the WebView client go straight to the token exchange.
        weiboAuth = new WeiboAuth(this);
        weiboAuth.setCallback(new AuthListener());
        loginCallback = weiboAuth.tokenCallback;

        progressDialog = new ProgressDialog2(this);

        webView = (WebView) findViewById(ViewIds.weiboWebView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);

        // 初回ロード時はhtmlを表示する代わりに保存されたトークンの有無と有効性を判断して
        // 有効なトークンがあれば即座にHTMLページで呼び出されるのと同じ処理を実行し
        // 無効なトークンがあれば削除して、再取得できるようにHtmlページを表示し
        // 無ければそのままHtmlページを表示すればよいだけなので
        // メソッドの戻り値をbooleanだけにして処理はメソッドの中か呼出元で個別実装する

        if (isTokenValid()) {
            InstaxUtil.logDebug("Weibo Login Dialog", "アクセストークン有効:ログイン不要");
            String savedToken = tokenStore.getAccessToken();
            String savedUid = tokenStore.getUid();

            // Same URL construction as ResponseReceiver, here fed from the stored uid and token
            // instead of a fresh broadcast.
            timelineUrl = FlickrApi.getServer(this, "https://api.weibo.com") + "/2/statuses/user_timeline.json?uid=" + savedUid
                    + "&feature=2&trim_user=1&access_token=" + savedToken;
            userUrl = FlickrApi.getServer(this, "https://api.weibo.com") + "/2/users/show.json?uid=" + savedUid
                    + "&access_token=" + savedToken;

            new TimelineTask().execute();
        } else {
            InstaxUtil.logDebug("Weibo Login Dialog", "アクセストークン無効:ログインが必要");
            // Drops the expired or incomplete token data before a new login replaces it.
            tokenStore.clear();

            // ウェブビューでの認証の実装
            clientId = getResources().getString(StringResources.weiboClientId);
            clientSecret = getResources().getString(StringResources.weiboClientSecret);
            redirectUri = getResources().getString(StringResources.weiboRedirectUri);
            // Authorization-code flow on the mobile login page; the redirect back to redirectUri
            // carries the code or an error parameter.
            authUrl = FlickrApi.getServer(this, "https://open.weibo.cn") + "/oauth2/authorize?client_id=" + clientId + "&redirect_uri=" + redirectUri + "&response_type=code&display=mobile";
            // Load the authourization URL into the webView
            webView.loadUrl(authUrl);
            // Clears every cookie in the WebView cookie store through the legacy CookieSyncManager
            // and CookieManager calls.
            CookieSyncManager.createInstance(getApplicationContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }

    }

    // 本Activity終了時の処理を追加
    @Override
    public void finishScreen() {
        // Unregisters the receiver that onStart registered when the screen is closed this way.
        super.finishScreen();
        unregisterReceiver(responseReceiver);
    }

    // ### トークンの有効期限との突き合わせを実施する
    private boolean isTokenValid() {
        long savedCreate = 0l;
        long savedExpire = 0l;

        tokenStore = new WeiboTokenStore(this);
        String savedToken = tokenStore.getAccessToken();
        if (savedToken != null && savedToken.length() > 0) {
            long nowUtime = new Date().getTime() / 1000L;

            String createAt = tokenStore.getCreateAt();
            String expireIn = tokenStore.getExpireIn();
            if (createAt != null && expireIn != null) {
                savedCreate = Long.parseLong(createAt);
                savedExpire = Long.parseLong(expireIn);
            }
            if (savedCreate != 0L) {
                if (nowUtime - savedCreate < savedExpire) return true;
            }
        }
        return false;
    }


    /**
     * Catches the redirect in two places: shouldOverrideUrlLoading for navigations it is asked
     * about, and onPageStarted for loads that start without going through it.
     */
    public class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // ローディングダイアログの表示
            if (!dialogShown) {
                progressDialog.showProgress();
            }

            // リダイレクトURLを受信するまで監視
            if (!codeReceived) {
                if (url.startsWith(WeiboAuth.redirectUri)) {
                    view.stopLoading();
                    String error = Uri.parse(url).getQueryParameter("error");
                    if (error != null) {
                        loginCallback.onError(error);
                        return;
                    }
                    // ここでリダイレクト先URLを処理する
                    String[] urlParts = url.split("=");
                    loginCallback.onCodeReceived(urlParts[1]);
                    return;
                }
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            InstaxUtil.logDebug("Weibo Login Dialog", "On Page Finished URL: " + url);
            InstaxUtil.logDebug("PAGE FINISHED", "Called");
            // Dismissed on every finished page, which also closes the dialog shown in
            // onPageStarted for the authorize page.
            progressDialog.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors go to TokenCallback.onError, which ignores them, so the page stays as
            // the WebView shows it.
            loginCallback.onError(description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Webview内のリンクを押しても別ウィンドウが開かないようにする。
            // WebViewがブラウザとして開くのを防ぐ。
            if (url.startsWith(WeiboAuth.redirectUri)) {
                codeReceived = true;
                String error = Uri.parse(url).getQueryParameter("error");
                if (error != null) {
                    loginCallback.onError(error);
                    return true;
                }
                String[] urlParts = url.split("=");
                loginCallback.onCodeReceived(urlParts[1]);
                return true;
            }
            return false;
        }
    }

    /**
     * Background import of the user's timeline photos; the URLs must already be set by onStart or
     * ResponseReceiver before execute.
     */
    public class TimelineTask extends AsyncTask<Void, Void, Boolean> {
        private static final String weiboAlbumName = "User TimeLine";

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // One folder per run holds the photos of every page; fetchStatusPage finds it
                // again through findGroup.
                PhotoFolder groupWeibo = new PhotoFolder();
                groupWeibo.path = albumId;
                groupWeibo.dateText = weiboAlbumName;
                groupWeibo.name = null;
                photoStore.addGroup(groupWeibo);
                photoStore.setTitles(null); // Titlesを一度リセット

                int nextFlag = 0;
                String more_flag = fetchStatusPage(timelineUrl, nextFlag);
                // Keeps fetching while next_cursor is non-empty and not "0"; each following
                // request is the base URL plus max_id set to that cursor.
                while (!InstaxUtil.isEmpty(more_flag) && !"0".equals(more_flag)) {
                    more_flag = fetchStatusPage(timelineUrl + "&max_id=" + more_flag, nextFlag);
                }
                // The profile is read only after every timeline page has loaded, and it replaces
                // the titles reset above.
                fetchUserProfile(userUrl);
                InstaxUtil.logDebug("WeiboLoginActivity", "データ取得完了");

            } catch (Exception e) {
                InstaxUtil.logDebug("WeiboLoginActivity", "Weiboデータ取得に失敗");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Both outcomes unregister the receiver before finishing; a failure sets RESULT_CANCELED.
            if (success) {
                unregisterReceiver(responseReceiver);
                setResult(Activity.RESULT_OK, null);
                finish();
            } else {
                // The activity stays open until the user confirms with OK, which then cancels the
                // result and finishes.
                AlertDialog.Builder msg =
                        new AlertDialog.Builder(WeiboLoginActivity.this)
                                .setMessage(getResources().getString(StringResources.weiboDataLoadFailed))
                                .setPositiveButton(getResources().getString(StringResources.dialogOk), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        unregisterReceiver(responseReceiver);
                                        setResult(Activity.RESULT_CANCELED, null);
                                        finish();
                                    }
                                });

                msg.show();
            }
        }

        // タイムラインの1ページ分を取得し、次ページ用のnext_cursorを返す
        private String fetchStatusPage(String api_url, int orientation) throws IOException, JSONException {
            URL urlObject = new URL(api_url);
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) urlObject.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                // Asks for an uncompressed body so that it can be read directly as text.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");

                int responseCode = urlConnection.getResponseCode();

                String response = InstaxUtil.readStreamToString(urlConnection.getInputStream());

                // レスポンスコードの確認
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    urlConnection.disconnect();

                    // Cuts away HTML wrapping in front of the JSON, keeping everything from the
                    // first {"statuses" onward.
                    if (response != null && response.contains("<!DOCTYPE HTML PUBLIC")) {
                        InstaxUtil.logDebug("WeiboLoginActivity", "レスポンスの形式 : HTML");
                        int start = response.indexOf("{\"statuses\"");
                        response = response.substring(start);
                    }

                    JSONTokener tokener = new JSONTokener(response);
                    JSONObject result = (JSONObject) tokener.nextValue();

                    // 次ページ検索Flagのセット
                    String more_flag = result.optString("next_cursor");

                    // 配列データの読み込み
                    JSONArray postArray = (JSONArray) result.get("statuses");
                    PhotoFolder groupWeibo = photoStore.findGroup("WeiboAlbumID");
                    if (postArray.length() > 0) {
                        Photo photo;
                        JSONObject post;
                        String thumbUrl;
                        int countUrl = 0;
                        // Each post yields its cleaned text, its created_at string and its
                        // attitudes_count, and these are shared by all of that post's pictures.
                        for (int l = 0; l < postArray.length(); l++) {
                            post = (JSONObject) postArray.get(l);
                            String text = post.optString("text");
                            if (text != null) {
                                Pattern pattern = Pattern.compile(shareTextPattern);
                                Matcher matcher = pattern.matcher(text);
                                text = matcher.replaceAll("");
                            } else {
                                text = "";
                            }
                            String createdAt = post.getString("created_at");
                            int favsCount = post.optInt("attitudes_count");

                            // Each picture becomes one Photo. The large URL swaps the first
                            // "thumbnail" in the thumbnail URL, so ".../thumbnail/a.jpg" becomes
                            // ".../large/a.jpg". folderName holds the post date and orientation
                            // holds the attitudes count.
                            JSONArray images = (JSONArray) post.opt("pic_urls");
                            if (images != null && images.length() > 0) {
                                for (int m = 0; m < images.length(); m++) {
                                    JSONObject image = (JSONObject) images.get(m);
                                    photo = new Photo();
                                    thumbUrl = image.optString("thumbnail_pic");
                                    photo.thumbnailUrl = thumbUrl;
                                    if (thumbUrl != null) {
                                        photo.url = thumbUrl.replaceFirst("thumbnail", "large");
                                        photo.width = 0;
                                        photo.height = 0;
                                        photo.description = text;
                                        photo.folderName = createdAt;
                                        photo.orientation = favsCount;
                                        groupWeibo.addPhoto(photo, false);
                                        countUrl++;
                                        // position counts every photo added across all pages,
                                        // alongside the folder's photo list.
                                        groupWeibo.position++;
                                    }
                                }
                            }
                        }

                        // The page index is computed only on the final page, where next_cursor is
                        // "0", and only if that page had posts. Example: 7 photos in total, all 7
                        // from this page, on a phone with 3 per row. 7 / 3 = 2 and 7 % 3 = 1, so
                        // index becomes 3. The total count decides the rounding up.
                        if (!InstaxUtil.isEmpty(more_flag) && "0".equals(more_flag)) {
                            int modeCount = 5; // Tablet->5 Phone->3
                            if (InstaxUtil.isTablet(getApplicationContext())) {
                                modeCount = 5;
                            } else {
                                modeCount = 3;
                            }

                            int tmp = groupWeibo.photos.size() / modeCount;
                            groupWeibo.index = groupWeibo.photos.size() % modeCount == 0 ? tmp : tmp + 1;
                        }
                    }
                    // The caller passes this cursor back in as max_id for the next page.
                    return more_flag;
                } else {
                    urlConnection.disconnect();
                    return null;
                }

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        // ユーザー情報からprofile_image_urlを取得してTitlesにセットする
        private void fetchUserProfile(String api_url) throws IOException, JSONException {
            URL urlObject = new URL(api_url);

            HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
            try {
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setRequestProperty("Accept-Encoding", "identity");

                int responseCode = urlConnection.getResponseCode();

                String userResponse = InstaxUtil.readStreamToString(urlConnection.getInputStream());

                JSONObject json;
                if (userResponse != null && userResponse.contains("<!DOCTYPE HTML PUBLIC")) {
                    InstaxUtil.logDebug("WeiboLoginActivity", "レスポンスの形式 : HTML");
                    if (userResponse.contains("\"profile_image_url\"")) {
                        // profile_image_url部分のみ抽出
                        int start = userResponse.indexOf("\"profile_image_url\"");
                        int end = userResponse.indexOf(",", start) - 1;
                        String search = userResponse.substring(start, end);
                        search = search.replace(" ", "");
                        photoStore.setTitles(new String[]{search.substring(search.indexOf(":") + 2)});
                        return;
                    } else {
                        // ユーザー情報が取得できなかったら何もしない
                        return;
                    }
                } else {
                    JSONTokener tokener = new JSONTokener(userResponse);
                    json = (JSONObject) tokener.nextValue();

                    if (json != null) { // ユーザー情報が取れなければ何もしない
                        // getString throws when profile_image_url is missing, so TimelineTask
                        // treats that as a failed import.
                        photoStore.setTitles(new String[]{json.getString("profile_image_url")});
                        return;
                    } else {
                        // ユーザー情報が取れなければ何もしない
                        return;
                    }
                }
            } finally {
                urlConnection.disconnect();
            }

        }
    }

    /**
     * Runs after a fresh login: it dismisses WeiboAuth's progress dialog, reads uid and token with
     * the keys broadcastResult used, and starts the same import as the stored-token path.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            weiboAuth.dismissProgress();

            Bundle bundle = intent.getExtras();
            String savedUid = bundle.getString("90293d69-2eae-4ccd-b36c-a8d0c4c1bec6");
            String savedToken = bundle.getString("bed6838a-65b0-44c9-ab91-ea404aa9eefc");

            timelineUrl = FlickrApi.getServer(WeiboLoginActivity.this, "https://api.weibo.com") + "/2/statuses/user_timeline.json?uid=" + savedUid
                    + "&feature=2&trim_user=1&access_token=" + savedToken;
            userUrl = FlickrApi.getServer(WeiboLoginActivity.this, "https://api.weibo.com") + "/2/users/show.json?uid=" + savedUid
                    + "&access_token=" + savedToken;

            new TimelineTask().execute();
        }
    }

    /**
     * Only logs; the import is started by ResponseReceiver, not by onSuccess.
     */
    public class AuthListener implements WeiboAuth.AuthCallback {
        @Override
        public void onSuccess() {
            InstaxUtil.logDebug("WeiboLoginActivity", "ログイン認証成功");
        }

        @Override
        public void onFailure(String error) {
            InstaxUtil.logDebug("WeiboLoginActivity", "ログイン認証失敗");
        }
    }

    /**
     * Implemented by WeiboAuth.TokenCallback, which receives codes and errors from
     * LoginWebViewClient.
     */
    public interface LoginCallback {
        void onCodeReceived(String code);

        void onError(String error);
    }

}
