/*
 * Signs the user in to Instagram in a web view, then downloads either the user's own recent media
 * or the recent media for a hash tag into the photo album manager. onCreate shows a progress
 * dialog, registers a receiver for the token broadcast and runs UserCheckTask. That task checks
 * any stored token against the users endpoint and posts message 9000 to handleMessage. With a
 * valid token, handleMessage builds the media URLs and starts MediaFetchTask; otherwise it loads
 * the authorize page, whose redirect AuthWebViewClient hands to the auth manager's callback, and
 * the resulting token broadcast reaches TokenReceiver, which starts the same fetch. With the MODE
 * extra, the activity returns RESULT_OK once a token exists and fetches nothing.
 */
package com.elsadex.instaxshare.sns.instagram;

import com.elsadex.instaxshare.sns.flickr.FlickrApi;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.editor.InstaxUtil;
import session.InstaSession;
import app.ui.BaseActivity;
import ui.IdResources;
import ui.LayoutResources;
import app.ui.ProgressDialog2;
import app.ui.StringResources;

@SuppressLint("SetJavaScriptEnabled")
public class InstaLoginActivity extends BaseActivity implements Handler.Callback {
    
    /**
     * Set from the string resources only when the login page is loaded; the web view client
     * compares redirects against the auth manager's static copy instead.
     */
    public static String redirectUri = null;
    /**
     * Path of the single folder that fetchAllMedia creates and fetchPage looks up again with
     * findGroup, so both must use this same value.
     */
    private final String albumId = "InstagramAlbumID";

    /**
     * clientId and clientSecret are assigned only in the login branch of handleMessage.
     */
    public String clientId;
    public String clientSecret;
    private WebView webView;
    private String authUrl;
    /**
     * Taken from the auth manager in onCreate; the web view client passes it the authorization
     * code or an error.
     */
    private LoginCallback callback;
    /**
     * userMediaUrl and userInfoUrl serve the user's own feed, tagUrl the hash tag feed; each is
     * set just before MediaFetchTask starts.
     */
    private String userMediaUrl;
    /**
     * Created on the main thread with this activity as its callback, so messages sent from
     * UserCheckTask's background thread reach handleMessage on the main thread.
     */
    private Handler handler;
    private ProgressDialog2 progressDialog;
    private InstagramAuthManager authManager;
    private TokenReceiver tokenReceiver;
    private PhotoAlbumManager albumManager;
    /**
     * Assigned inside UserCheckTask before message 9000 is sent, so handleMessage and
     * TokenReceiver depend on that task having run first.
     */
    private InstaSession session;
    private String userInfoUrl;
    private String tagUrl;
    /** The service's host, or the SNS server setting in its place. */
    private String host;
    /**
     * When true, page loads in the web view do not reopen the progress dialog.
     */
    private boolean skipProgress = false;
    /**
     * Set when the MODE extra is present; then the activity finishes with RESULT_OK as soon as a
     * valid token exists, without fetching media.
     */
    private boolean returnResultOnly = false;
    /**
     * A non-null tag switches the album source, the endpoint, the paging key and the 200 photo
     * limit.
     */
    private String hashTag = null;
    /**
     * Closes the activity's own dialog, not the auth manager's; it is called when the media fetch
     * ends.
     */
    public void dismissProgress(){
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Runs on the main thread for the message posted by UserCheckTask; only what 9000 is handled,
     * and returning false reports the message as not consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // result of the stored session check: arg1 == 0 means the saved token is still valid
            case 9000:
                if (msg.arg1 == 0) {
                    if (returnResultOnly) {
                        setResult(RESULT_OK, null);
                        finishScreen();
                    } else {
                        if (hashTag != null) {
                            String accessToken = session.getAccessToken();
                            String param;
                            try {
                                // A leading # is dropped before encoding, so "#cats" becomes the
                                // path segment "cats"; if UTF-8 encoding failed, the tag would
                                // become empty.
                                if (hashTag.startsWith("#")) {
                                    param = URLEncoder.encode(hashTag.substring(1), "UTF-8");
                                } else {
                                    param = URLEncoder.encode(hashTag, "UTF-8");
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                param = "";
                            }
                            tagUrl = host + "/v1/tags" +
                                    "/" + param + "/media/recent?access_token=" + accessToken;
                            new MediaFetchTask().execute();
                        } else {
                            // The user's own feed needs both the media URL for paging and the
                            // profile URL, which is read after the last page.
                            String accessToken = session.getAccessToken();
                            userMediaUrl = host + "/v1/users" +
                                    "/"+ session.getUserId() + "/media/recent?access_token=" + accessToken;
                            userInfoUrl = host + "/v1/users/self?access_token=" + accessToken;
                            new MediaFetchTask().execute();
                        }
                    }
                } else {
                    // no valid session: start the OAuth login in the web view
                    session.clearSession();
                    // Credentials and the redirect come from string resources; response_type=code
                    // makes the server return an authorization code on the redirect.
                    clientId = getResources().getString(StringResources.instagram_client_id);
                    clientSecret = getResources().getString(StringResources.instagram_client_secret);
                    redirectUri = getResources().getString(StringResources.instagram_redirect_uri);
                    authUrl = host + "/oauth/authorize/?" +
                            "client_id=" + clientId + "&" +
                            "redirect_uri=" + redirectUri + "&" +
                            "response_type=code&display=touch";
                    webView.loadUrl(authUrl);
                    // Removes all web view cookies, including any left from a previous sign-in.
                    CookieSyncManager.createInstance(getApplicationContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                }
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutResources.activity_insta_login);
        Intent startIntent = getIntent();
        // Only the presence of MODE matters; its value is never read.
        if (startIntent.getStringExtra("MODE") != null) {
            returnResultOnly = true;
        }
        hashTag = startIntent.getStringExtra("hashTag");
        host = FlickrApi.getServer(this, "https://api.instagram.com");
        handler = new Handler(this);
        progressDialog = new ProgressDialog2(this);
        // The dialog stays up until a web page finishes loading or the fetch ends.
        progressDialog.showProgress();
        try {
            tokenReceiver = new TokenReceiver();
            authManager = new InstagramAuthManager(this);
            authManager.setAuthListener(new LoginStatusListener());
            albumManager = PhotoAlbumManager.getInstance();
            // The source is set before removeCurrentSource so that the chosen source, tag or own
            // feed, is the one that gets cleared.
            if (hashTag != null) {
                albumManager.setSource(InstaxUtil.PhotoGroup.GROUP_HASH_TAG);
            } else {
                albumManager.setSource(InstaxUtil.PhotoGroup.GROUP_INSTAGRAM);
            }
            albumManager.removeCurrentSource();
            // The action matches the one the auth manager broadcasts; that intent carries no
            // category, and an intent without categories still matches a filter that lists one.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.varundroid.instademo.responselistener");
            intentFilter.addCategory("com.varundroid.instademo");
            // Registration uses the flags overload on API level 26 and above, and the plain
            // overload below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(tokenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(tokenReceiver, intentFilter);
            }
            // The auth manager creates this callback in its constructor, so it is ready before any
            // page loads.
            callback = authManager.callback;
            webView = (WebView) findViewById(IdResources.web_view);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setWebViewClient(new AuthWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSavePassword(false);
            // The check runs off the main thread; its result comes back through handler as message
            // 9000.
            new UserCheckTask().execute((Void) null);
        } catch(Exception e) {
            // A failure during setup is only logged, and the activity stays open with the dialog
            // showing.
            InstaxUtil.logMessage("InstaLoginActivity", "Instagram ログイン中に例外発生", e, true);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Used when a result is returned without a fetch; the fetch path unregisters the receiver in
     * onFetchFinished instead.
     */
    @Override
    public void finishScreen() {
        super.finishScreen();
        unregisterReceiver(tokenReceiver);
    }
    /**
     * Receives the auth manager's broadcast after a successful code exchange and follows the same
     * branches as handleMessage, but takes the token from the intent rather than from the session.
     */
    public class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the dialog that the auth manager opened for the exchange.
            authManager.dismissProgress();
            // Reads the token under the same extra key that sendResultBroadcast writes it with.
            String access_token = intent.getExtras().getString("bed6838a-65b0-44c9-ab91-ea404aa9eefc");
            if (returnResultOnly) {
                InstaLoginActivity.this.setResult(RESULT_OK, null);
                finishScreen();
            } else {
                if (hashTag != null) {
                    String param;
                    try {
                        if (hashTag.startsWith("#")) {
                            param = URLEncoder.encode(hashTag.substring(1), "UTF-8");
                        } else {
                            param = URLEncoder.encode(hashTag, "UTF-8");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        param = "";
                    }
                    tagUrl = host + "/v1/tags" +
                            "/" + param + "/media/recent?access_token=" + access_token;
                    new MediaFetchTask().execute();
                } else {
                    userMediaUrl = host + "/v1" +
                            "/users/" + session.getUserId() + "/media/recent?access_token=" + access_token;
                    userInfoUrl = host + "/v1/users/self?access_token=" + access_token;
                    new MediaFetchTask().execute();
                }
            }
        }
    }
    /**
     * CodeCallback in the auth manager implements this; the web view client reports either the
     * code from the redirect or an error.
     */
    public interface LoginCallback {
        void onCodeReceived(String auth_token);
        void onError(String error);
    }
    public class UserCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends arg1 0 only when a token and a user id are stored and the users endpoint answers
         * with meta code 200; a missing value, any other code or any exception falls through to
         * arg1 1.
         */
        protected Void verifyUser(Void... voids) {
            try {
                session = new InstaSession(InstaLoginActivity.this);
                String accessToken = session.getAccessToken();
                String userId = session.getUserId();
                // The empty branch skips the network check when nothing is stored, which leads to
                // the failure message below.
                if (accessToken == null || userId == null || accessToken.length() <= 0 || userId.length() <= 0) {
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(host + "/v1");
                    sb.append("/users");
                    sb.append("/" + userId + "/");
                    sb.append("?access_token=" + accessToken);
                    final String userInfoUrl = sb.toString();
                    URL url = new URL(userInfoUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                    // getResponseCode sends the request; getInputStream throws on an error status,
                    // and the catch treats that as an invalid session.
                    connection.getResponseCode();
                    InputStream resp = connection.getInputStream();
                    String result = InstaxUtil.readStreamToString(resp);
                    JSONTokener tokenizer = new JSONTokener(result);
                    JSONObject jsonObject = (JSONObject) (tokenizer.nextValue());
                    JSONObject metaData = (JSONObject) jsonObject.get("meta");
                    if (metaData != null) {
                        int responseCode = metaData.getInt("code");
                        if (responseCode == 200) {
                            Message msg = Message.obtain();
                            msg.what = 9000;
                            msg.arg1 = 0;
                            handler.sendMessage(msg);
                            // Returning here keeps the failure message below from also being sent.
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = Message.obtain();
            msg.what = 9000;
            msg.arg1 = 1;
            handler.sendMessage(msg);
            return null;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            return verifyUser(voids);
        }
    }
    /**
     * Downloads every page of media into one folder, then, for the user's own feed, the profile
     * picture, and finishes the activity.
     */
    public class MediaFetchTask extends AsyncTask<Void, Void , Void> {
        @Override
        protected void onPreExecute() {
            progressDialog.showProgress();
            super.onPreExecute();
        }
        /**
         * Reads one page, appends each item as a Photo to the albumId folder and returns the
         * paging cursor for the next request.
         */
        private String fetchPage(String urlString, int index) throws IOException, JSONException {
            String nextFetchId = null;
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.getResponseCode();
            InputStream resp = connection.getInputStream();
            String result = InstaxUtil.readStreamToString(resp);
            JSONTokener tokenizer = new JSONTokener(result);
            JSONObject jsonObject = (JSONObject) (tokenizer.nextValue());
            JSONObject pagination = (JSONObject) jsonObject.get("pagination");
            if (pagination != null) {
                // Tag feeds page with next_max_tag_id and user feeds with next_max_id; optString
                // gives an empty string when the key is absent, which ends the loop in
                // fetchAllMedia.
                if (hashTag != null) {
                    nextFetchId = pagination.optString("next_max_tag_id");
                } else {
                    nextFetchId = pagination.optString("next_max_id");
                }
            }
            JSONArray arrayData = (JSONArray) jsonObject.get("data");
            // An empty data array skips both the photo loop and the row count, and the cursor is
            // still returned.
            if(arrayData.length() != 0) {
                PhotoFolder currentGroup = albumManager.findGroup(albumId);
                for (int i = 0; i < arrayData.length(); i++) {
                    JSONObject k = (JSONObject) arrayData.get(i);
                    JSONObject resolution = (JSONObject) k.get("images");
                    int likeCount = ((JSONObject) k.get("likes")).getInt("count");
                    String description = "";
                    // A JSON null caption prints as "null", so only a real caption object is read
                    // and other photos keep an empty description.
                    if (!k.get("caption").toString().equals("null")) {
                        JSONObject captionObj = (JSONObject) k.get("caption");
                        description = captionObj.optString("text");
                    }
                    String thumbnailUrl = ((JSONObject) resolution.get("thumbnail")).optString("url");
                    JSONObject standard = (JSONObject) resolution.get("standard_resolution");
                    String photoUrl = standard.optString("url");
                    int w = standard.optInt("width");
                    int h = standard.optInt("height");
                    // Each photo's created_time is stored in folderName and its like count in
                    // orientation.
                    String createdTime = k.optString("created_time");
                    Photo urlData = new Photo();
                    urlData.url = photoUrl;
                    urlData.width = w;
                    urlData.height = h;
                    urlData.thumbnailUrl = thumbnailUrl;
                    urlData.description = description;
                    urlData.folderName = createdTime;
                    urlData.orientation = likeCount;
                    currentGroup.addPhoto(urlData, false);
                    // position counts the photos added across all pages, which the tag limit below
                    // relies on.
                    currentGroup.position++;
                }
                // hash tag searches stop after 200 photos
                if (hashTag != null && currentGroup.position > 200) {
                    // Clearing the cursor stops paging after the page that passes 200, so a tag
                    // folder can hold more than 200; with 20 photos per page, the 11th page brings
                    // position to 220 and ends the loop.
                    nextFetchId = "";
                }
                // Rows are counted only once, after the last page.
                if (InstaxUtil.isEmpty(nextFetchId)) {
                    int rowImageCount = (InstaxUtil.isTablet(getApplicationContext())) ? 5 : 3;
                    // Counts rows: 5 photos per row on tablets, 3 on phones, so 10 photos on a
                    // phone give 10 / 3 = 3, plus one for the partial row.
                    currentGroup.index = currentGroup.photos.size() / rowImageCount;
                    if (currentGroup.photos.size() % rowImageCount != 0) {
                        currentGroup.index += 1;
                    }
                }
            }
            return nextFetchId;
        }
        /**
         * Stores the profile picture URL from the users/self response as the album manager's only
         * title.
         */
        private void fetchProfile(String urlString) throws IOException, JSONException{
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.getResponseCode();
            InputStream resp = connection.getInputStream();
            String result = InstaxUtil.readStreamToString(resp);
            JSONTokener tokenizer = new JSONTokener(result);
            JSONObject jsonObject = (JSONObject) (tokenizer.nextValue());
            JSONObject data = (JSONObject) jsonObject.get("data");
            if (data != null) {
                albumManager.setTitles(new String[]{data.getString("profile_picture")});
            }
        }
        /**
         * Adds the folder before any page is fetched so fetchPage can find it; on success it sets
         * RESULT_OK, while an exception on any page stops paging and is logged, leaving photos
         * already added in the folder.
         */
        protected Void fetchAllMedia(Void... voids) {
            String urlToBeFetched = null;
            try {
                PhotoFolder grp = new PhotoFolder();
                grp.path = albumId;
                grp.dateText = "User Feed";
                grp.name = null;
                albumManager.addGroup(grp);
                if (hashTag != null) {
                    urlToBeFetched = fetchPage(tagUrl, 0);
                    while (!InstaxUtil.isEmpty(urlToBeFetched)) {
                        // Each later request appends the returned cursor to the first page's URL,
                        // which itself never changes.
                        urlToBeFetched = fetchPage(tagUrl + "&max_tag_id=" + urlToBeFetched, 0);
                    }
                } else {
                    urlToBeFetched = fetchPage(userMediaUrl, 0);
                    while (!InstaxUtil.isEmpty(urlToBeFetched)) {
                        urlToBeFetched = fetchPage(userMediaUrl + "&max_id=" + urlToBeFetched, 0);
                    }
                    // The profile is read only for the user's own feed, after the last page.
                    fetchProfile(userInfoUrl);
                }
                InstaxUtil.logDebug("InstaLoginActivity", "データ取得完了");
                InstaLoginActivity.this.setResult(RESULT_OK, null);
                finish();
            } catch (Exception e) {
                InstaxUtil.logMessage("InstaLoginActivity", "データ取得中に例外が発生しました。", e, true);
            }
            return null;
        }
        /**
         * Runs on the main thread after every fetch, whether it succeeded or not, closing the
         * dialog, unregistering the token receiver and finishing.
         */
        protected void onFetchFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissProgress();
            unregisterReceiver(tokenReceiver);
            finish();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            return fetchAllMedia(voids);
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            onFetchFinished(aVoid);
        }
    }
    /**
     * Drives the progress dialog from page loads and intercepts the redirect that carries the
     * sign-in result.
     */
    public class AuthWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            InstaxUtil.logDebug("Insta Login Dialog","On Page Finished URL: " + url);
            InstaxUtil.logDebug("PAGE FINISHED", "Called");
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            if (!skipProgress) {
                progressDialog.showProgress();
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors go to the auth manager's callback.
            callback.onError(description);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the redirect URL carries the authorization code after "="
            if(url.startsWith(InstagramAuthManager.redirectUri)){
                // An error query parameter means sign-in was refused or failed; it goes to
                // onError, and the page is not loaded.
                String error = Uri.parse(url).getQueryParameter("error");
                if (error != null) {
                    callback.onError(error);
                    return true;
                }
                // For a redirect ending in "?code=abc", parts[1] is "abc"; returning true keeps
                // the web view from loading the redirect.
                String parts[] = url.split("=");
                callback.onCodeReceived(parts[1]);
                return true;
            }

            // Other URLs, such as the sign-in pages, load normally.
            return false;
        }
    }
    /**
     * Only logs the outcome of the code exchange; the activity acts on success through the token
     * broadcast instead.
     */
    public class LoginStatusListener implements InstagramAuthManager.AuthListener{
        @Override
        public void onSuccess() {
            InstaxUtil.logDebug("InstaLoginActivity", "Instagram ログイン成功");
        }
        @Override
        public void onFailure(String msg) {
            InstaxUtil.logDebug("InstaLoginActivity", "Instagram ログイン失敗");
        }
    }
}
